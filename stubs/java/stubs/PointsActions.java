package stubs;

/** Stand-in for the API's points actions (lottery, points mall exchanges, transfers). */
class PointsActions {
    static void register(StubServer server) {
    }
}
