/*
 * Stand-in server (not the bank's): the terms pages the launch stores and the provision screen
 * shows, and the FPS intro and promotion images (files in stubs/server/data/app). The portal page
 * is the app-bridges part's.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

final class AppStartRoutes {
    private AppStartRoutes() {
    }

    static void install(StubServer server) {
        server.route("/dam/document/", r -> file(dir(), new File(r.path).getName(), "text/html; charset=utf-8"));
        server.route("/html/", r -> file(dir(), new File(r.path).getName(), "text/html; charset=utf-8"));
        server.route("/fps/", r -> file(new File(dir(), "fps"), new File(r.path).getName(), "image/png"));
    }

    private static StubServer.Response file(File dir, String name, String type) throws IOException {
        File file = new File(dir, name);
        if (name.isEmpty() || !file.isFile()) {
            return StubServer.Response.text(404, "no file " + name);
        }
        return new StubServer.Response(200, type, Files.readAllBytes(file.toPath()));
    }

    private static File dir() {
        return new File(StubServer.dataDir(), "app");
    }
}
