// The stub server's referrals endpoints (see StubServer).
package stub;

final class Referrals {
    private Referrals() {
    }

    static void register(StubServer server) {
    }
}
