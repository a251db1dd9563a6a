// The stub server's news endpoints (see StubServer).
package stub;

final class News {
    private News() {
    }

    static void register(StubServer server) {
    }
}
