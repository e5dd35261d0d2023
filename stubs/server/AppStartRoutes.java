/*
 * Stand-in server (not the bank's): the pages the app's start opens — the mobile-banking portal
 * page (its links make the bridge calls the app answers), the terms pages the launch stores and
 * the provision screen shows. Files come from stubs/server/data/app; the portal page is filled with
 * the language and bank the request asks for.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class AppStartRoutes {
    private AppStartRoutes() {
    }

    static void install(StubServer server) {
        server.route("/abk.portal.doabk", AppStartRoutes::portal);
        server.route("/dam/document/", r -> page(new File(r.path).getName()));
        server.route("/html/", r -> page(new File(r.path).getName()));
    }

    private static StubServer.Response portal(StubServer.Request request) throws IOException {
        String lang = request.query.getOrDefault("langType", "E");
        String bank = request.query.getOrDefault("bankCode", "012");
        String html = read("portal.html").replace("${lang}", lang).replace("${bank}", bank);
        return new StubServer.Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static StubServer.Response page(String name) throws IOException {
        File file = new File(dir(), name);
        if (name.isEmpty() || !file.isFile()) {
            return StubServer.Response.text(404, "no page " + name);
        }
        return new StubServer.Response(200, "text/html; charset=utf-8", Files.readAllBytes(file.toPath()));
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir(), name).toPath()), StandardCharsets.UTF_8);
    }

    private static File dir() {
        return new File(StubServer.dataDir(), "app");
    }
}
