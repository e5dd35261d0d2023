/*
 * Stand-in server (not the bank's): the terms pages the launch stores and the provision screen
 * shows (files in stubs/server/data/app). The portal page is the app-bridges part's.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

final class AppStartRoutes {
    private AppStartRoutes() {
    }

    static void install(StubServer server) {
        server.route("/dam/document/", r -> page(new File(r.path).getName()));
        server.route("/html/", r -> page(new File(r.path).getName()));
    }

    private static StubServer.Response page(String name) throws IOException {
        File file = new File(dir(), name);
        if (name.isEmpty() || !file.isFile()) {
            return StubServer.Response.text(404, "no page " + name);
        }
        return new StubServer.Response(200, "text/html; charset=utf-8", Files.readAllBytes(file.toPath()));
    }

    private static File dir() {
        return new File(StubServer.dataDir(), "app");
    }
}
