package stubs;

/** Stand-in for the API's account actions (login, user info, check-in, email, QQ and username changes). */
class AccountActions {
    static void register(StubServer server) {
    }
}
