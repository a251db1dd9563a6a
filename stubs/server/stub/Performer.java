// The stub server's performer endpoints (see StubServer).
package stub;

final class Performer {
    private Performer() {
    }

    static void register(StubServer server) {
    }
}
