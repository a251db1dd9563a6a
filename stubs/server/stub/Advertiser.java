// The stub server's advertiser endpoints (see StubServer).
package stub;

final class Advertiser {
    private Advertiser() {
    }

    static void register(StubServer server) {
    }
}
