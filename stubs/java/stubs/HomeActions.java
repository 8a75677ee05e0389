package stubs;

/** Stand-in for the API's get_notice action and the portal's announcement history. */
class HomeActions {
    static void register(StubServer server) {
    }
}
