package stubs;

/** Stand-in for the API's feedback actions. */
class FeedbackActions {
    static void register(StubServer server) {
    }
}
