// The stub server's payments endpoints (see StubServer).
package stub;

final class Payments {
    private Payments() {
    }

    static void register(StubServer server) {
    }
}
