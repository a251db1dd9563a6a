// The stub server's profiles endpoints (see StubServer).
package stub;

final class Profiles {
    private Profiles() {
    }

    static void register(StubServer server) {
    }
}
