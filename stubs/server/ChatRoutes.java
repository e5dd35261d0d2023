/*
 * Stand-in for the chat service the chat SDK (com.belnoro) talks to: its REST endpoints under
 * /chat/, its file server under /chat/fs/, its web pages under /webchat/, and the chat WebSocket (WebSocketEndpoint on the HTTP
 * port + 1, as the SDK config names it; wsUrl()). Answers are computed from the requests and the
 * data it keeps: customers, their queue and session, the messages both ways (history), uploaded
 * files, agreement/robot flags, ratings.
 * The agent side is driven through the agent* methods (tests, or a console).
 * Keys the SDK reads under an empty name are not sent: the server cannot know them.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ChatRoutes {
    private static volatile ChatRoutes current;

    /** One customer as the service knows it. */
    static final class Customer {
        final String id;
        volatile WebSocketEndpoint.Connection connection;
        volatile String state = "robot"; // robot | queued | established
        volatile String agentId;
        volatile String room;
        final List<JSONObject> frames = new CopyOnWriteArrayList<>();
        final List<JSONObject> history = new CopyOnWriteArrayList<>();
        final List<String> agentsSeen = new CopyOnWriteArrayList<>();

        Customer(String id) {
            this.id = id;
        }
    }

    private final Map<String, Customer> customers = new ConcurrentHashMap<>();
    private final List<String> queue = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> agreements = new ConcurrentHashMap<>();
    private final Map<String, Integer> robotFlags = new ConcurrentHashMap<>();
    private final List<JSONObject> ratings = new CopyOnWriteArrayList<>();
    private final List<JSONObject> cobrowseHistory = new CopyOnWriteArrayList<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Each REST request as "METHOD path?query", in arrival order. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final byte[] secret = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    /** Service hours [from, to) in hours of the day; maintenance switch. */
    volatile int openHour = 0;
    volatile int closeHour = 24;
    volatile boolean maintenance = false;
    /** Robot answers: keyword -> answer. */
    final Map<String, String> faq = new LinkedHashMap<>();
    final String agreementVersion = "2";
    private WebSocketEndpoint socket;

    public static void install(StubServer server) {
        ChatRoutes routes = new ChatRoutes();
        routes.faq.put("open", "Branches open 9:00 to 17:00 on weekdays.");
        routes.faq.put("card", "A lost card can be blocked in Cards > Block card, any time.");
        routes.faq.put("rate", "Today's rates are under Markets > Rates.");
        server.route("/chat/", routes::handle);
        server.route("/webchat/", routes::webPage);
        ChatRoutes previous = current;
        if (previous != null) previous.closeConnections();
        try {
            routes.socket = new WebSocketEndpoint(server.port() + 1, routes.new SocketHandler());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        current = routes;
    }

    /** The routes of the server started last. */
    public static ChatRoutes current() {
        return current;
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + socket.port() + "/chat/ws";
    }

    // ------------------------------------------------------------------ REST

    private StubServer.Response handle(StubServer.Request req) throws Exception {
        String path = req.path.replaceAll("/{2,}", "/").substring("/chat".length());
        Map<String, String> q = req.params();
        requests.add(req.method + " " + path + (q.isEmpty() ? "" : "?" + new java.util.TreeMap<>(q)));
        if (path.startsWith("/fs/")) {
            return fileServer(path.substring(4), q, req);
        }
        if (path.startsWith("/v1/tenant/authorityparam/dataextrat")) {
            JSONArray data = new JSONArray();
            data.add(param("1", "CLIENT_ROBOT_DEFAULT_TIMEOUT_CLOSE_TIME", "600000"));
            data.add(param("2", "CLIENT_ROBOT_DEFAULT_TIMEOUT_NOTIFY_TIME", "480000"));
            return json(new JSONObject().fluentPut("info", new JSONObject().fluentPut("data", data)));
        }
        if (path.equals("/v1/customer/workTime")) {
            boolean open;
            if ("SystemMaintain".equals(q.get("channel"))) {
                open = !maintenance;
            } else {
                int hour = java.time.LocalTime.now().getHour();
                open = !maintenance && hour >= openHour && hour < closeHour;
            }
            return ok(open);
        }
        if (path.equals("/v1/thd/des/sign")) {
            JSONObject body = JSON.parseObject(req.bodyText());
            String nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            String signature = hmac(body.getString("accessToken") + "|" + body.getString("ts") + "|"
                    + body.getString("channel") + "|" + nonce);
            return ok(new JSONObject().fluentPut("signature", signature).fluentPut("nonceStr", nonce));
        }
        if (path.equals("/v1/thd/getIBSData")) {
            String info = tokens.get(String.valueOf(q.get("accessToken")));
            if (info == null) {
                return json(new JSONObject().fluentPut("retCode", 0).fluentPut("msg", "unknown accessToken"));
            }
            return ok(info);
        }
        if (path.equals("/v1/thd/des/encryption")) {
            return ok(Base64.getEncoder().encodeToString(xor(q.getOrDefault("plaintext", "").getBytes(StandardCharsets.UTF_8))));
        }
        if (path.equals("/v1/thd/des/decryption")) {
            return ok(new String(xor(Base64.getDecoder().decode(q.getOrDefault("encryptText", ""))), StandardCharsets.UTF_8));
        }
        if (path.equals("/v1/customer/agreementUsage")) {
            if ("POST".equals(req.method)) {
                JSONObject body = JSON.parseObject(req.bodyText());
                agreements.put(body.getString("itsNumber"), body);
                return ok(true);
            }
            JSONObject saved = agreements.get(String.valueOf(q.get("itsNumber")));
            boolean current = saved != null && saved.getIntValue("agreementFlag") == 1
                    && agreementVersion.equals(saved.getString("agreementVersion"));
            return ok(new JSONObject().fluentPut("agreementFlag", current ? 1 : 0).fluentPut("agreementVersion", agreementVersion));
        }
        if (path.equals("/v1/customer/robotUsage")) {
            if ("POST".equals(req.method)) {
                JSONObject body = JSON.parseObject(req.bodyText());
                robotFlags.put(body.getString("itsNumber"), body.getIntValue("robotFlag"));
                return ok(true);
            }
            return ok(new JSONObject().fluentPut("robotFlag", robotFlags.getOrDefault(String.valueOf(q.get("itsNumber")), 0)));
        }
        if (path.equals("/v1/customer/vocUsage")) {
            boolean rated = false;
            for (JSONObject r : ratings) {
                rated |= String.valueOf(q.get("cinNo")).equals(r.getString("customer"));
            }
            return ok(new JSONObject().fluentPut("vocStatus", String.valueOf(!rated)));
        }
        if (path.equals("/v1/robot/web/commonQuestion")) {
            String question = q.getOrDefault("question", "");
            StringBuilder links = new StringBuilder();
            for (String key : faq.keySet()) {
                links.append("[link submit=\"").append(key).append("\"]").append(key).append("[/link]");
            }
            return json(new JSONObject().fluentPut("commonQuestion", links.toString())
                    .fluentPut("greeting", "Hello, how can I help? (" + question + ")"));
        }
        if (path.equals("/v1/robot/web/faqFeedBack")) {
            ratings.add(new JSONObject(new LinkedHashMap<>(q)).fluentPut("kind", "faq"));
            return ok(true);
        }
        if (path.startsWith("/v1/evaluation/")) {
            String[] seg = path.substring("/v1/evaluation/".length()).split("/");
            JSONObject rating = new JSONObject().fluentPut("kind", seg.length == 1 ? "agent" : "stars");
            if (seg.length >= 3) {
                rating.fluentPut("tenant", seg[0]).fluentPut("customer", seg[1]).fluentPut("agent", seg[2])
                        .fluentPut("star", Float.parseFloat(q.getOrDefault("star", "0")))
                        .fluentPut("resolveStatus", q.get("resolveStatus")).fluentPut("sessionId", q.get("sessionId"));
            } else {
                rating.fluentPut("agent", seg[0]).fluentPut("body", req.bodyText());
            }
            ratings.add(rating);
            return ok(true);
        }
        if (path.startsWith("/v1/history/summary/visit/")) {
            String[] seg = path.substring("/v1/history/summary/visit/".length()).split("/");
            Customer c = customers.get(seg.length > 1 ? seg[1] : "");
            int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
            int size = Integer.parseInt(q.getOrDefault("pageSize", "10"));
            JSONArray list = new JSONArray();
            if (c != null) {
                List<JSONObject> all = new ArrayList<>(c.history);
                int end = all.size() - (page - 1) * size;
                for (int i = Math.max(0, end - size); i < end; i++) list.add(all.get(i));
            }
            return ok(new JSONObject().fluentPut("chatHistories", list));
        }
        if (path.startsWith("/v1/agent/list/")) {
            String[] seg = path.substring("/v1/agent/list/".length()).split("/");
            String key = seg[seg.length - 1];
            Customer c = customers.get(key.substring(key.indexOf('_') + 1));
            return json(new JSONObject().fluentPut("data", c == null || c.agentsSeen.isEmpty() ? "" : JSON.toJSONString(c.agentsSeen)));
        }
        if (path.startsWith("/v1/agent/customerline/")) {
            String room = path.substring("/v1/agent/customerline/".length());
            int position = 0;
            for (int i = 0; i < queue.size(); i++) {
                Customer c = customers.get(queue.get(i));
                if (c != null && room.equals(c.room)) position = i + 1;
            }
            return ok(new JSONObject().fluentPut("queueCount", position).fluentPut("queueLength", queue.size()));
        }
        if (path.equals("/v1/tenant/mgwInfo")) {
            String room = q.get("room");
            for (Customer c : customers.values()) {
                if (room != null && room.equals(c.room) && "established".equals(c.state)) {
                    return ok(new JSONObject().fluentPut("room", room).fluentPut("agent", c.agentId));
                }
            }
            return json(new JSONObject().fluentPut("retCode", 0).fluentPut("msg", "no such room"));
        }
        if (path.startsWith("/edp/edp/cobrowsing/")) {
            String channel = path.substring("/edp/edp/cobrowsing/".length());
            JSONArray pages = new JSONArray();
            pages.add(new JSONObject().fluentPut("pageId", channel + "_home").fluentPut("channel", channel)
                    .fluentPut("functionId", "home").fluentPut("desc", "home page"));
            return json(pages);
        }
        if (path.equals("/edp/edp/cobrowsinghistory/insert")) {
            cobrowseHistory.add(JSON.parseObject(req.bodyText()));
            return ok(true);
        }
        return StubServer.Response.text(404, "no chat route " + path);
    }

    /** The chat's web pages, at the root of the REST host (https://<host>/webchat/<name>.html). */
    private StubServer.Response webPage(StubServer.Request req) {
        String name = req.path.substring("/webchat/".length());
        String html = "<html><body><h3>" + name + "</h3><p>Terms of the online chat service, version "
                + agreementVersion + ".</p></body></html>";
        return new StubServer.Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private StubServer.Response fileServer(String op, Map<String, String> q, StubServer.Request req) throws IOException {
        if (op.equals("put")) {
            byte[] data = multipartFile(req);
            if (data == null) {
                return json(new JSONObject().fluentPut("errCode", 1).fluentPut("msg", "no file part"));
            }
            String id = UUID.randomUUID().toString().replace("-", "") + "." + q.getOrDefault("filetype", "bin");
            files.put(id, data);
            return json(new JSONObject().fluentPut("errCode", 0).fluentPut("fileId", id));
        }
        if (op.equals("get")) {
            byte[] data = files.get(String.valueOf(q.get("filename")));
            if (data == null) return StubServer.Response.text(404, "no such file");
            return new StubServer.Response(200, "application/octet-stream", data);
        }
        return StubServer.Response.text(404, "no file route " + op);
    }

    /** The bytes of the multipart part named "file". */
    private static byte[] multipartFile(StubServer.Request req) {
        String type = req.header("Content-Type");
        if (type == null || !type.contains("boundary=")) return null;
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        String sep = new String(boundary, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(sep))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            if (!headers.contains("name=\"file\"")) continue;
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    private static JSONObject param(String id, String key, String value) {
        return new JSONObject().fluentPut("id", id).fluentPut("codeKey", key).fluentPut("codeValue", value).fluentPut("category", "client");
    }

    private static StubServer.Response ok(Object data) {
        return json(new JSONObject().fluentPut("retCode", 1).fluentPut("data", data));
    }

    private static StubServer.Response json(Object o) {
        return StubServer.Response.json(JSON.toJSONString(o));
    }

    private String hmac(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return StubServer.hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private byte[] xor(byte[] in) {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) out[i] = (byte) (in[i] ^ secret[i % secret.length]);
        return out;
    }

    // ------------------------------------------------------------------ host bank side

    /** What the bank's host issues for a customer: the access token the SDK sends to getIBSData. */
    public String issueAccessToken(String accessToken2, String cinName, String vbsid, String cifClass, String cin) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, new JSONObject().fluentPut("accessToken2", accessToken2).fluentPut("cinName", cinName)
                .fluentPut("vbsid", vbsid).fluentPut("class", cifClass).fluentPut("cin", cin).toJSONString());
        return token;
    }

    public List<String> requests() {
        return requests;
    }

    public List<JSONObject> ratings() {
        return ratings;
    }

    public byte[] file(String fileId) {
        return files.get(fileId);
    }

    // ------------------------------------------------------------------ chat socket

    /** Customers' sockets from the routes this replaced (one chat service per process). */
    private void closeConnections() {
        for (Customer c : customers.values()) {
            WebSocketEndpoint.Connection conn = c.connection;
            if (conn != null) conn.close();
        }
    }

    /** Frames from the customers' chat sockets; a customer is known by the FromUserName of its frames. */
    private final class SocketHandler implements WebSocketEndpoint.Handler {
        @Override
        public void onOpen(WebSocketEndpoint.Connection connection) {
        }

        @Override
        public void onText(WebSocketEndpoint.Connection connection, String text) {
            JSONObject frame = JSON.parseObject(text);
            String from = frame.getString("FromUserName");
            if (from == null) return;
            Customer customer = customers.computeIfAbsent(from, Customer::new);
            customer.connection = connection;
            onFrame(customer, frame);
        }

        @Override
        public void onClose(WebSocketEndpoint.Connection connection) {
            for (Customer c : customers.values()) {
                if (c.connection == connection) c.connection = null;
            }
        }
    }

    private void onFrame(Customer c, JSONObject frame) {
        c.frames.add(frame);
        synchronized (c.frames) {
            c.frames.notifyAll();
        }
        String type = frame.getString("MsgType");
        String msgId = frame.getString("MsgId");
        if (type == null) {
            return; // the client's receipt for one of our messages
        }
        if (msgId != null) {
            send(c, new JSONObject().fluentPut("msgid", msgId).fluentPut("content", "")
                    .fluentPut("createtime", System.currentTimeMillis()));
        }
        String content = frame.getString("Content");
        switch (type) {
            case "requestchat":
                break;
            case "completechat":
                if (c.agentId != null) {
                    send(c, new JSONObject().fluentPut("event", "ChatReleased").fluentPut("partyname", c.agentId)
                            .fluentPut("reason", "clientend").fluentPut("createtime", System.currentTimeMillis()));
                }
                endSession(c);
                break;
            case "text":
                if (content == null || content.isEmpty()) {
                    joinQueue(c);
                } else {
                    record(c, c.id, c.agentId == null ? "robot" : c.agentId, content, type);
                    if (!"established".equals(c.state)) robotAnswer(c, content);
                }
                break;
            case "image":
            case "voice":
            case "video":
            case "word":
            case "excel":
            case "pdf":
            case "ppt":
            case "txt":
            case "csv":
            case "key":
            case "pages":
            case "numbers":
            case "link":
            case "location":
                record(c, c.id, c.agentId == null ? "robot" : c.agentId, content, type);
                break;
            default:
                break;
        }
    }

    private void joinQueue(Customer c) {
        if ("established".equals(c.state) || queue.contains(c.id)) return;
        c.state = "queued";
        c.room = "room-" + UUID.randomUUID().toString().substring(0, 8);
        queue.add(c.id);
        send(c, new JSONObject().fluentPut("publisher", "system").fluentPut("content", "")
                .fluentPut("fromuser", "system").fluentPut("touser", c.id).fluentPut("interactionid", c.room)
                .fluentPut("pos", queue.indexOf(c.id) + 1).fluentPut("createtime", System.currentTimeMillis()));
    }

    private void robotAnswer(Customer c, String question) {
        String answer = null;
        String lower = question.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, String> e : faq.entrySet()) {
            if (lower.contains(e.getKey())) answer = e.getValue();
        }
        if (answer == null) answer = "I could not find an answer to \"" + question + "\". You can ask for an agent.";
        record(c, "robot", c.id, answer, "text");
        send(c, new JSONObject().fluentPut("publisher", "robot").fluentPut("robotrestype", 1).fluentPut("content", answer)
                .fluentPut("question", question).fluentPut("fromuser", "robot").fluentPut("touser", c.id)
                .fluentPut("msgid", UUID.randomUUID().toString()).fluentPut("createtime", System.currentTimeMillis()));
    }

    private void record(Customer c, String from, String to, String content, String type) {
        c.history.add(new JSONObject().fluentPut("fromuser", from).fluentPut("touser", to).fluentPut("content", content)
                .fluentPut("msgtype", type).fluentPut("sessionid", c.room).fluentPut("channeltype", "appchat")
                .fluentPut("createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date())));
    }

    private void endSession(Customer c) {
        queue.remove(c.id);
        c.state = "robot";
        c.agentId = null;
    }

    private void send(Customer c, JSONObject message) {
        WebSocketEndpoint.Connection conn = c.connection;
        if (conn != null) conn.send(message.toJSONString());
    }

    // ------------------------------------------------------------------ agent side

    /** Waits until the customer has sent a frame that matches; null after the timeout. */
    public JSONObject awaitFrame(String customer, Predicate<JSONObject> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            Customer c = customers.get(customer);
            if (c != null) {
                for (JSONObject f : c.frames) if (match.test(f)) return f;
                synchronized (c.frames) {
                    c.frames.wait(50);
                }
            } else {
                TimeUnit.MILLISECONDS.sleep(50);
            }
        }
        return null;
    }

    /** The customers connected now. */
    public List<String> connectedCustomers() {
        List<String> ids = new ArrayList<>();
        for (Customer c : customers.values()) if (c.connection != null) ids.add(c.id);
        return ids;
    }

    /** An agent takes the customer from the queue: the session is established. */
    public boolean agentAccept(String customer, String agentId, String nickName) {
        Customer c = customers.get(customer);
        if (c == null || !queue.remove(customer)) return false;
        c.state = "established";
        c.agentId = agentId;
        if (!c.agentsSeen.contains(agentId)) c.agentsSeen.add(agentId);
        send(c, new JSONObject().fluentPut("publisher", "system").fluentPut("content", "Established")
                .fluentPut("fromuser", agentId).fluentPut("touser", customer).fluentPut("nickName", nickName)
                .fluentPut("interactionid", c.room).fluentPut("msgid", UUID.randomUUID().toString())
                .fluentPut("createtime", System.currentTimeMillis()));
        return true;
    }

    /** An agent writes to the customer (in session, or greeting them while they queue). */
    public boolean agentSay(String customer, String agentId, String text) {
        Customer c = customers.get(customer);
        if (c == null || "robot".equals(c.state)) return false;
        record(c, agentId, customer, text, "text");
        send(c, new JSONObject().fluentPut("publisher", "agent").fluentPut("content", text).fluentPut("fromuser", agentId)
                .fluentPut("touser", customer).fluentPut("nickName", agentId).fluentPut("genderMap", 2)
                .fluentPut("interactionid", c.room).fluentPut("msgid", UUID.randomUUID().toString())
                .fluentPut("createtime", System.currentTimeMillis()));
        return true;
    }

    /** The agent ends the session. */
    public boolean agentEnd(String customer) {
        Customer c = customers.get(customer);
        if (c == null || c.agentId == null) return false;
        send(c, new JSONObject().fluentPut("event", "ChatReleased").fluentPut("partyname", c.agentId)
                .fluentPut("reason", "agentend").fluentPut("createtime", System.currentTimeMillis()));
        endSession(c);
        return true;
    }

    /** The service closes the customer's socket (going away, as on a restart). */
    public boolean dropConnection(String customer) {
        Customer c = customers.get(customer);
        WebSocketEndpoint.Connection conn = c == null ? null : c.connection;
        if (conn == null) return false;
        try {
            conn.writeFrame(0x8, new byte[]{0x03, (byte) 0xE9});
        } catch (IOException ignored) {
        }
        return true;
    }
}
