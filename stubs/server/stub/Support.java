// The stub server's support endpoints (see StubServer).
package stub;

final class Support {
    private Support() {
    }

    static void register(StubServer server) {
    }
}
