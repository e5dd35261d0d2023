/*
 * Stand-in server routes of part net-core: the launch-flow checks (version, OS blacklist, root report,
 * certificate list and certificates) and the bank's config, push, ticket, token, search and upload
 * endpoints, and the web cache (its list, files and archive). Answers come from the request and the
 * files in data/net-core (launchflow.json, bank.json, json/, files/, web/); what the app sends (push
 * tokens, root reports, uploads) is kept in memory.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class NetCoreRoutes {

    /** Root error codes reported by the app, in arrival order. */
    public static final List<String> ROOT_REPORTS = new CopyOnWriteArrayList<>();
    /** Registered devices: newDeviceToken → the fields last sent for it. */
    public static final Map<String, Map<String, String>> DEVICES = new ConcurrentHashMap<>();
    /** Uploaded files: file id → bytes. */
    public static final Map<String, byte[]> UPLOADS = new ConcurrentHashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private NetCoreRoutes() {
    }

    static void install(StubServer server) {
        server.route("/launchflow/checkVersion.do", NetCoreRoutes::checkVersion);
        server.route("/launchflow/checkBlackList.do", NetCoreRoutes::checkBlackList);
        server.route("/launchflow/getCertificatesList.do", NetCoreRoutes::certificateList);
        server.route("/launchflow/certs/", r -> file(new File(StubServer.dataDir(), "tls"), r.path.substring("/launchflow/certs/".length())));
        server.route("/launchflow/reportRootErrorCode.do", NetCoreRoutes::rootReport);
        server.route("/brilalix_main/", r -> file(new File(data(), "json"), new File(r.path).getName()));
        server.route("/cyb_main/", r -> file(new File(data(), "json"), new File(r.path).getName()));
        server.route("/files/", r -> file(new File(data(), "files"), r.path.substring("/files/".length())));
        server.route("/main17/api/getFullScreenPromotion.do", NetCoreRoutes::fullScreenPromotion);
        server.route("/main17/api/registerDeviceToken.do", NetCoreRoutes::registerDeviceToken);
        server.route("/main17/api/updStatusAndLang.do", NetCoreRoutes::updateStatusAndLang);
        server.route("/main17/api/getAppConfig.do", NetCoreRoutes::appConfig);
        server.route("/main17/getFavPromoQuantity.do", NetCoreRoutes::favPromoQuantity);
        server.route("/main17/instantTicket/getBranchesTicketInfo.do", NetCoreRoutes::branchesTicketInfo);
        server.route("/main17/counterService/getMyTicket.do", NetCoreRoutes::myTicket);
        server.route("/main17/api/queuing/branches.do", NetCoreRoutes::queuingBranches);
        server.route("/main17/api/getToken1.do", NetCoreRoutes::token);
        server.route("/main17/api/app/appToken", NetCoreRoutes::appToken);
        // the app sends formID with the common fields, as headers
        server.route("/main17Push.html", r -> StubServer.Response.text(200, "form " + r.header("formID") + " received"));
        server.route("/loadMenu.jsonabk", NetCoreRoutes::searchMenu);
        server.route("/VSS/FileUpload", NetCoreRoutes::upload);
        server.route("/servlet/AbkCacheFileListServlet", r -> webCacheList());
        server.route("/MBK_WEB/WebContent/" + WEB_ARCHIVE, r -> webArchive());
        server.route("/css/", r -> file(webContent(), r.path.substring(1)));
    }

    /** The web cache's version: the ?v= of its listed files and the folder its archive unpacks to. */
    public static final String WEB_VERSION = "1";
    private static final String WEB_ARCHIVE = "web.tar.gz";

    static File data() {
        return new File(StubServer.dataDir(), "net-core");
    }

    private static JsonObject read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(data(), name).toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static StubServer.Response reply(String errorCode, String errorMessage, JsonElement result) {
        JsonObject body = new JsonObject();
        body.addProperty("errorCode", errorCode);
        body.addProperty("errorMessage", errorMessage);
        if (result != null) body.add("result", result);
        return StubServer.Response.json(body.toString());
    }

    private static StubServer.Response ok(JsonElement result) {
        return reply("000000", "", result);
    }

    private static StubServer.Response missing(String field) {
        return reply("100001", field + " is missing", null);
    }

    private static StubServer.Response file(File dir, String name) throws IOException {
        File file = new File(dir, name);
        if (name.isEmpty() || name.contains("..") || !file.isFile()) {
            return StubServer.Response.text(404, "no file " + name);
        }
        String type = name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".cer") ? "application/pkix-cert"
                : name.endsWith(".css") ? "text/css" : "application/octet-stream";
        return new StubServer.Response(200, type, Files.readAllBytes(file.toPath()));
    }

    private static String base(StubServer.Request r) {
        String host = r.header("Host");
        return "https://" + (host == null ? "127.0.0.1" : host);
    }

    // ---- launch flow ----

    /** Compares dotted version numbers; missing parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static StubServer.Response checkVersion(StubServer.Request r) throws IOException {
        String version = r.params().get("appVerNum");
        if (version == null || version.isEmpty()) return missing("appVerNum");
        JsonObject config = read("launchflow.json");
        String isUpdate = compareVersions(version, config.get("minimumVersion").getAsString()) < 0 ? "2"
                : compareVersions(version, config.get("latestVersion").getAsString()) < 0 ? "1" : "0";
        JsonObject result = new JsonObject();
        result.addProperty("isUpdate", isUpdate);
        if (!"0".equals(isUpdate) && "Y".equals(r.params().get("needUpdateInfo"))) {
            for (String key : new String[]{"updateUrl", "forceUpdateInfo", "forceUpdateButtonText", "softUpdateInfo",
                    "softUpdateLaterButtonText", "softUpdateNowButtonText"}) {
                result.add(key, config.get(key));
            }
        }
        return ok(result);
    }

    private static StubServer.Response checkBlackList(StubServer.Request r) throws IOException {
        String os = r.params().get("deviceVerNum");
        if (os == null || os.isEmpty()) return missing("deviceVerNum");
        boolean listed = false;
        for (JsonElement e : read("launchflow.json").getAsJsonArray("blacklistedOsVersions")) {
            String entry = e.getAsString();
            listed |= os.equals(entry) || os.startsWith(entry + ".");
        }
        JsonObject result = new JsonObject();
        result.addProperty("isBlacklist", listed ? "1" : "0");
        return ok(result);
    }

    private static StubServer.Response certificateList(StubServer.Request r) throws IOException {
        String bankId = r.params().get("bankId");
        if (bankId == null || bankId.isEmpty()) return missing("bankId");
        JsonArray list = new JsonArray();
        for (JsonElement e : read("launchflow.json").getAsJsonArray("certificates")) {
            JsonObject item = new JsonObject();
            item.add("domain", e.getAsJsonObject().get("domain"));
            item.addProperty("path", "/launchflow/certs/" + e.getAsJsonObject().get("file").getAsString());
            list.add(item);
        }
        JsonObject result = new JsonObject();
        result.addProperty("bankId", bankId);
        result.add("result", list);
        return ok(result);
    }

    private static StubServer.Response rootReport(StubServer.Request r) {
        String code = r.params().get("rootErrorCode");
        if (code == null || !code.matches("\\d{4}")) return missing("rootErrorCode");
        ROOT_REPORTS.add(code);
        return ok(null);
    }

    // ---- bank api ----

    private static StubServer.Response registerDeviceToken(StubServer.Request r) {
        Map<String, String> p = r.params();
        String token = p.get("newDeviceToken");
        if (token == null || token.isEmpty()) return missing("newDeviceToken");
        String old = p.get("oldDeviceToken");
        if (old != null) DEVICES.remove(old);
        DEVICES.put(token, new ConcurrentHashMap<>(p));
        return ok(new com.google.gson.JsonPrimitive(token));
    }

    private static StubServer.Response updateStatusAndLang(StubServer.Request r) {
        Map<String, String> p = r.params();
        Map<String, String> device = p.get("deviceToken") == null ? null : DEVICES.get(p.get("deviceToken"));
        if (device == null) return reply("100002", "device not registered", null);
        if (p.containsKey("status")) device.put("status", p.get("status"));
        if (p.containsKey("langId")) device.put("langId", p.get("langId"));
        return ok(null);
    }

    private static StubServer.Response appConfig(StubServer.Request r) throws IOException {
        if (r.params().get("bankId") == null) return missing("bankId");
        JsonObject bank = read("bank.json");
        JsonArray list = new JsonArray();
        list.add(keyValue("NotificationShowTime", bank.get("notificationShowTime").getAsString(), "1"));
        for (Map.Entry<String, JsonElement> e : bank.getAsJsonObject("files").entrySet()) {
            String name = e.getValue().getAsString();
            File file = name.endsWith(".json") ? new File(data(), "json/" + name) : new File(data(), "files/" + name);
            String path = name.endsWith(".json") ? "/brilalix_main/CQ/json/" : "/files/";
            list.add(keyValue(e.getKey(), base(r) + path + name, String.valueOf(file.lastModified() / 1000)));
        }
        return ok(list);
    }

    /** The promotion content of the bank the request names. */
    private static StubServer.Response fullScreenPromotion(StubServer.Request r) throws IOException {
        String bankId = r.params().get("bankId");
        if (bankId == null) return missing("bankId");
        JsonObject promotion = read("json/FullScreenPromotion.json");
        promotion.addProperty("bankId", bankId);
        return StubServer.Response.json(promotion.toString());
    }

    private static JsonObject keyValue(String key, String value, String version) {
        JsonObject o = new JsonObject();
        o.addProperty("key", key);
        o.addProperty("value", value);
        o.addProperty("version", version);
        return o;
    }

    private static StubServer.Response favPromoQuantity(StubServer.Request r) {
        String json = r.params().get("json");
        if (json == null) return missing("json");
        JsonArray effective = new JsonArray();
        JsonArray expired = new JsonArray();
        LocalDate today = LocalDate.now();
        for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
            JsonElement date = e.getAsJsonObject().get("expireDate");
            boolean over = date != null && !date.isJsonNull() && date.getAsString().length() >= 10
                    && LocalDate.parse(date.getAsString().substring(0, 10)).isBefore(today);
            (over ? expired : effective).add(e);
        }
        JsonObject body = new JsonObject();
        body.addProperty("effectiveQuantity", String.valueOf(effective.size()));
        body.add("expireData", expired);
        return StubServer.Response.json(body.toString());
    }

    private static StubServer.Response branchesTicketInfo(StubServer.Request r) throws IOException {
        if (r.params().get("bankId") == null) return missing("bankId");
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        JsonArray list = read("bank.json").getAsJsonArray("branchesTicketInfo");
        for (JsonElement e : list) e.getAsJsonObject().addProperty("currDtTm", now);
        return ok(list);
    }

    private static StubServer.Response myTicket(StubServer.Request r) throws IOException {
        String ref = r.params().get("tktRefNo");
        if (ref == null) return missing("tktRefNo");
        JsonElement status = read("bank.json").getAsJsonObject("tickets").get(ref);
        if (status == null) return reply("100003", "no ticket " + ref, null);
        JsonObject body = new JsonObject();
        body.add("tktStatus", status);
        return StubServer.Response.json(body.toString());
    }

    private static StubServer.Response queuingBranches(StubServer.Request r) throws IOException {
        if (r.params().get("deviceId") == null) return missing("deviceId");
        JsonObject result = new JsonObject();
        result.add("branches", read("bank.json").getAsJsonArray("queuingBranches"));
        result.addProperty("lastUpdateTime", LocalDateTime.now().toString());
        result.addProperty("isTicketSrvAvailable", true);
        return ok(result);
    }

    private static StubServer.Response token(StubServer.Request r) {
        String device = r.params().get("deviceId");
        if (device == null || device.isEmpty()) return missing("deviceId");
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, device);
        JsonObject result = new JsonObject();
        result.addProperty("token", token);
        return ok(result);
    }

    private static StubServer.Response appToken(StubServer.Request r) {
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, "app");
        return ok(new com.google.gson.JsonPrimitive(token));
    }

    /** The word arrives URL-encoded up to three times; menu entries whose titles contain it answer. */
    private static StubServer.Response searchMenu(StubServer.Request r) throws IOException {
        String word = r.params().get("word");
        if (word == null) return StubServer.Response.json("[]");
        for (int i = 0; i < 3 && word.contains("%"); i++) {
            word = URLDecoder.decode(word, StandardCharsets.UTF_8);
        }
        String needle = word.toLowerCase();
        JsonArray hits = new JsonArray();
        for (JsonElement e : read("bank.json").getAsJsonArray("menu")) {
            JsonObject item = e.getAsJsonObject();
            for (String key : new String[]{"titleEn", "titleZhs", "titleZht"}) {
                if (!needle.isEmpty() && item.get(key).getAsString().toLowerCase().contains(needle)) {
                    hits.add(item);
                    break;
                }
            }
        }
        return StubServer.Response.json(hits.toString());
    }

    /** The web files (data/net-core/web) by their paths there, MBK_WEB/WebContent/… as the archive holds them. */
    private static List<String> webFiles() throws IOException {
        Path root = new File(data(), "web").toPath();
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile).map(f -> root.relativize(f).toString().replace(File.separatorChar, '/'))
                    .sorted().collect(Collectors.toList());
        }
    }

    /** The folder served as the web root: the page asks for css/portal.css here as /css/portal.css. */
    private static File webContent() {
        return new File(data(), "web/MBK_WEB/WebContent");
    }

    /**
     * The web-cache list: every web file at its address on this server with ?v= the version (the
     * single files), the archive of them all, and the address parts (mimeType) the app serves from them.
     */
    private static StubServer.Response webCacheList() throws IOException {
        JsonArray single = new JsonArray();
        for (String path : webFiles()) {
            single.add(path.substring("MBK_WEB/WebContent".length()) + "?v=" + WEB_VERSION);
        }
        JsonObject fileList = new JsonObject();
        fileList.add("singleFile", single);
        JsonObject body = new JsonObject();
        body.addProperty("cacheFlag", single.size() > 0 ? "Y" : "N");
        body.add("filelist", fileList);
        body.addProperty("mimeType", ".css");
        body.addProperty("version", WEB_VERSION);
        body.addProperty("zipName", WEB_ARCHIVE);
        return StubServer.Response.json(body.toString());
    }

    /** The web files as a tar.gz, each under its path in data/net-core/web. */
    private static StubServer.Response webArchive() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            for (String path : webFiles()) {
                byte[] content = Files.readAllBytes(new File(data(), "web/" + path).toPath());
                TarArchiveEntry entry = new TarArchiveEntry(path);
                entry.setSize(content.length);
                tar.putArchiveEntry(entry);
                tar.write(content);
                tar.closeArchiveEntry();
            }
        }
        return new StubServer.Response(200, "application/gzip", bytes.toByteArray());
    }

    /** Multipart upload with a "Token" part and a "File" part; answers the new file id in the HTML body, ended by <EOL>. */
    private static StubServer.Response upload(StubServer.Request r) {
        Map<String, byte[]> parts = r.multipart();
        byte[] token = parts.get("Token");
        byte[] file = parts.get("File");
        if (token == null || token.length == 0 || file == null) {
            return new StubServer.Response(200, "text/html", "<html><body>ERROR\n</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        String fid = UUID.randomUUID().toString().replace("-", "");
        UPLOADS.put(fid, file);
        return new StubServer.Response(200, "text/html", ("<html><body>" + fid + "<EOL>\n</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
