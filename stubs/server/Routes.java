/* Stand-in server: the list of each part's routes (one line a part). */
package server;

final class Routes {
    private Routes() {
    }

    static void installAll(StubServer server) {
        // part net-core
        NetCoreRoutes.install(server);

        // part video
        VideoRoutes.install(server);

        // part idv
        IdvRoutes.install(server);

        // part chat
        ChatRoutes.install(server);

        // part fido
        StubServer.Route fido = FidoRoutes.install(server);

        // part liveness
        LivenessRoutes.install(server);

        // part token
        TokenRoutes.install(server, fido);

        // part app-start
        AppStartRoutes.install(server);

        // part app-bridges
        AppBridgeRoutes.install(server);

        // part app-screens
        AppScreenRoutes.install(server);
    }
}
