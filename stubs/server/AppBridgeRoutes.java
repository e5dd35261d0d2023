/*
 * Stand-in server routes of part app-bridges: the pages whose links make the bridge calls (a link
 * to a URL holding "apps.callbackapps" with ?actionName=..&param=..), as the bank's MBK portal
 * page, MBA pages and chat page make them, and the page addresses those calls name (click-rate
 * beacon, PDF documents, the captcha's voice file). The links come from data/app-bridges/portal.json, filled in per request
 * (language from langType, a fresh token per page, the server's own address); clicks are kept.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class AppBridgeRoutes {

    /** Paths (with query) of the click-rate beacons the app sent, in arrival order. */
    public static final List<String> CLICKS = new CopyOnWriteArrayList<>();
    /** Names of the PDF documents the app fetched, in arrival order. */
    public static final List<String> DOCUMENTS = new CopyOnWriteArrayList<>();
    private static final AtomicInteger PAGES = new AtomicInteger();

    private AppBridgeRoutes() {
    }

    static void install(StubServer server) {
        server.route("/abk.portal.doabk", r -> page("mbk", r));
        server.route("/main17/index.jsp", r -> page("mba", r));
        server.route("/abkchat/", r -> page("chat", r));
        server.route("/bridge/click", r -> {
            CLICKS.add(r.path + "?" + r.query.getOrDefault("id", ""));
            return StubServer.Response.text(200, "clicks " + CLICKS.size());
        });
        server.route("/bridge/pdf/", r -> pdf(r.path.substring("/bridge/pdf/".length())));
        server.route("/captcha/", r -> new StubServer.Response(200, "audio/wav", Files.readAllBytes(
                new File(StubServer.dataDir(), "app-bridges/captcha/" + new File(r.path).getName()).toPath())));
    }

    /** The page's links, one a bridge call, each param filled in for this request. */
    static StubServer.Response page(String name, StubServer.Request r) throws Exception {
        JsonObject all = JsonParser.parseString(new String(Files.readAllBytes(
                new File(StubServer.dataDir(), "app-bridges/portal.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        String lang = "S".equals(r.query.get("langType")) ? "zh_CN" : "C".equals(r.query.get("langType")) ? "zh_TW" : "en";
        String token = name + "-" + PAGES.incrementAndGet();
        String host = r.header("Host");
        // the portal's style sheets, from the web cache: one at its listed version (?v=), one by its plain address
        String head = !"mbk".equals(name) ? "" : "<link rel=\"stylesheet\" href=\"/css/portal.css?v=" + NetCoreRoutes.WEB_VERSION
                + "\">\n<link rel=\"stylesheet\" href=\"/css/menu.css\">\n";
        StringBuilder html = new StringBuilder("<html><head>\n" + head + "</head><body>\n");
        for (Map.Entry<String, JsonElement> link : all.getAsJsonObject(name).entrySet()) {
            JsonObject call = link.getValue().getAsJsonObject();
            String param = call.has("param") ? call.get("param").toString()
                    .replace("${token}", token).replace("${language}", lang).replace("${host}", host) : null;
            String url = "https://apps.callbackapps/?actionName=" + call.get("actionName").getAsString()
                    + (param == null ? "" : "&amp;param=" + URLEncoder.encode(param, StandardCharsets.UTF_8));
            // a call the page makes as soon as it has loaded goes through a hidden frame as well
            if (call.has("onLoad")) {
                html.append("<iframe style=\"display: none\" src=\"").append(url).append("\"></iframe>\n");
            }
            html.append("<a id=\"").append(link.getKey()).append("\" href=\"").append(url).append("\">")
                    .append(link.getKey()).append("</a>\n");
        }
        return new StubServer.Response(200, "text/html; charset=utf-8", html.append("</body></html>").toString()
                .getBytes(StandardCharsets.UTF_8));
    }

    /** A one-page PDF document whose text is the requested name. */
    static StubServer.Response pdf(String name) {
        DOCUMENTS.add(name);
        String text = "BT /F1 12 Tf 20 50 Td (" + name.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents 4 0 R >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder doc = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", doc.length()));
            doc.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = doc.length();
        doc.append(xref).append("trailer << /Size 5 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return new StubServer.Response(200, "application/pdf", doc.toString().getBytes(StandardCharsets.ISO_8859_1));
    }
}
