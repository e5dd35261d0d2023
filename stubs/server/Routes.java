/* Stand-in server: the list of each part's routes (one line a part). */
package server;

final class Routes {
    private Routes() {
    }

    static void installAll(StubServer server) {
        // part net-core

        // part video

        // part idv

        // part chat
        ChatRoutes.install(server);

        // part fido

        // part liveness

        // part token

        // part app-screens

    }
}
