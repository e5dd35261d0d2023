/*
 * Stand-in server routes for the face-liveness (FRP) REST calls, under /com/frp/ (FRPConfig.json):
 * sendLog, getParams, getSeqNum, upload (multipart images), uploadSelfie, liveCheck, and the
 * tutorial page. Each transaction's sequence numbers, tokens and uploaded files are kept here, and
 * every answer is worked out from the request against them. JSON replies carry "result" ("PJ000"
 * on success) and "message". The FRP client accepts a server only when a trusted certificate's CN
 * is the URL text up to its first "com": certificate(baseUrl) makes one for this server, identity()
 * the key and certificate of the server on the configs' address.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


public final class LivenessRoutes {
    public static final String PREFIX = "/com/frp/";
    /** Selfie slots whose images and records the client sends. */
    private static final int[] SELFIE_SLOTS = {1, 2, 4, 5, 7, 8};

    /** One transaction: issued sequence numbers and tokens, and the files uploaded with them. */
    private static final class Transaction {
        final Map<String, String> issued = new HashMap<>();       // "frpSeqNum2", "selfieToken4", ...
        final Map<String, String> fileByToken = new HashMap<>();
        boolean selfiesRecorded;
    }

    private final Map<String, Transaction> transactions = new HashMap<>();
    private final Map<String, String> transactionByToken = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> logs = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextSequence = 1;

    private LivenessRoutes() {
    }

    public static void install(StubServer server) {
        LivenessRoutes routes = new LivenessRoutes();
        server.route(PREFIX, request -> {
            synchronized (routes) {
                return routes.handle(request);
            }
        });
    }

    private StubServer.Response handle(StubServer.Request request) throws Exception {
        String name = request.path.substring(PREFIX.length());
        if (name.equals("tutorial")) {
            return tutorial(request.query.get("language"));
        }
        if (name.equals("upload")) {
            return upload(request);
        }
        JSONObject body = JSON.parseObject(request.bodyText());
        if (body == null) {
            return reply("PJ101", "empty request");
        }
        switch (name) {
            case "sendLog":
                return sendLog(body);
            case "getParams":
                return getParams(body, request.scheme + "://" + request.header("Host"));
            case "getSeqNum":
                return getSeqNum(body);
            case "uploadSelfie":
                return uploadSelfie(body);
            case "liveCheck":
                return liveCheck(body);
            default:
                return StubServer.Response.text(404, "no such call: " + name);
        }
    }

    private StubServer.Response sendLog(JSONObject body) {
        String log = body.getString("log");
        if (log == null) {
            return reply("PJ101", "log missing");
        }
        logs.add(body.getString("transactionUniqueID") + " " + log);
        return reply("PJ000", "logged " + logs.size());
    }

    private StubServer.Response getParams(JSONObject body, String server) {
        String transactionId = body.getString("transactionUniqueID");
        if (isBlank(transactionId) || isBlank(body.getString("appID"))) {
            return reply("PJ101", "appID and transactionUniqueID are needed");
        }
        JSONObject answer = answer("PJ000", "params for " + body.getString("channel"));
        // The welcome prompt and the tutorial are offered to app channels; other channels get them off.
        boolean app = "A".equals(body.getString("channel"));
        answer.put("voiceOnOff", app ? "OFF" : "ON");
        answer.put("videoOnOff", app ? "OFF" : "ON");
        answer.put("trackingFlag", String.valueOf(app));
        answer.put("mbkhkTrackOnOff", app ? "ON" : "OFF");
        for (String language : new String[]{"E", "S", "T"}) {
            answer.put("tutorialVideoUrl" + language, server + PREFIX + "tutorial?language=" + language);
        }
        return StubServer.Response.json(answer.toJSONString());
    }

    private StubServer.Response getSeqNum(JSONObject body) {
        String transactionId = body.getString("transactionUniqueID");
        if (isBlank(transactionId)) {
            return reply("PJ101", "transactionUniqueID missing");
        }
        Transaction transaction = new Transaction();
        transactions.put(transactionId, transaction);
        JSONObject answer = answer("PJ000", "issued for " + transactionId);
        issue(transaction, answer, transactionId, "frpSeqNum2", "tokenEncry2");
        issue(transaction, answer, transactionId, "frpSeqNum3", "tokenEncry3");
        for (int slot = 1; slot <= 12; slot++) {
            issue(transaction, answer, transactionId, "selfieSeqNum" + slot, "selfieToken" + slot);
        }
        return StubServer.Response.json(answer.toJSONString());
    }

    private void issue(Transaction transaction, JSONObject answer, String transactionId, String seqKey, String tokenKey) {
        String seqNum = String.format("%08d", nextSequence++);
        byte[] tokenBytes = new byte[12];
        random.nextBytes(tokenBytes);
        String token = StubServer.hex(tokenBytes);
        transaction.issued.put(seqKey, seqNum);
        transaction.issued.put(tokenKey, token);
        transactionByToken.put(token, transactionId);
        answer.put(seqKey, seqNum);
        answer.put(tokenKey, token);
    }

    /** Multipart form: field Token and part "file"; the reply is "<body>count|status|name|type|fileId|host</body>". */
    private StubServer.Response upload(StubServer.Request request) throws Exception {
        Map<String, byte[]> parts = request.multipart();
        String token = parts.containsKey("Token") ? new String(parts.get("Token"), StandardCharsets.UTF_8) : "";
        byte[] image = parts.get("file");
        String status;
        String fileId = "";
        String transactionId = transactionByToken.get(token);
        if (transactionId == null) {
            status = "1";
        } else if (image == null || image.length == 0) {
            status = "2";
        } else {
            status = "0";
            fileId = "F" + StubServer.hex(MessageDigest.getInstance("SHA-256").digest(image)).substring(0, 16);
            files.put(fileId, image);
            transactions.get(transactionId).fileByToken.put(token, fileId);
        }
        String line = "1|" + status + "|img|jpg|" + fileId + "|" + request.header("Host");
        return new StubServer.Response(200, "text/html; charset=utf-8",
                ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private StubServer.Response uploadSelfie(JSONObject body) {
        Transaction transaction = transactions.get(body.getString("transactionUniqueID"));
        if (transaction == null) {
            return reply("PJ102", "unknown transaction");
        }
        for (int slot : SELFIE_SLOTS) {
            String problem = check(transaction, body.getString("selfieSeqNum" + slot), body.getString("selfieFID" + slot),
                    "selfieSeqNum" + slot, "selfieToken" + slot);
            if (problem != null) {
                return reply("PJ103", "selfie " + slot + ": " + problem);
            }
        }
        transaction.selfiesRecorded = true;
        return reply("PJ000", "selfies recorded");
    }

    private StubServer.Response liveCheck(JSONObject body) {
        Transaction transaction = transactions.get(body.getString("transactionUniqueID"));
        if (transaction == null) {
            return reply("PJ102", "unknown transaction");
        }
        for (int n = 2; n <= 3; n++) {
            String problem = check(transaction, body.getString("frpSeqNum" + n), body.getString("frpFID" + n),
                    "frpSeqNum" + n, "tokenEncry" + n);
            if (problem != null) {
                return reply("PJ103", "face " + n + ": " + problem);
            }
        }
        if (!transaction.selfiesRecorded) {
            return reply("PJ103", "selfies not recorded");
        }
        if (isBlank(body.getString("bestInfo")) || isBlank(body.getString("nextInfo"))) {
            return reply("PJ104", "face information missing");
        }
        if (body.getString("frpFID2").equals(body.getString("frpFID3"))) {
            return reply("PJ105", "best and next face are the same image");
        }
        return reply("PJ000", "live check passed for " + body.getString("transactionType"));
    }

    /** null when seqNum and fileId are the ones issued and uploaded for this slot. */
    private static String check(Transaction transaction, String seqNum, String fileId, String seqKey, String tokenKey) {
        if (seqNum == null || !seqNum.equals(transaction.issued.get(seqKey))) {
            return "sequence number not issued";
        }
        String uploaded = transaction.fileByToken.get(transaction.issued.get(tokenKey));
        if (uploaded == null || !uploaded.equals(fileId)) {
            return "file not uploaded";
        }
        return null;
    }

    private StubServer.Response tutorial(String language) {
        String text = "S".equals(language) ? "人脸识别教程" : "T".equals(language) ? "人臉識別教學" : "Face check tutorial";
        return new StubServer.Response(200, "text/html; charset=utf-8",
                ("<html><head><title>" + text + "</title></head><body><h1>" + text + "</h1></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject answer(String result, String message) {
        JSONObject answer = new JSONObject();
        answer.put("result", result);
        answer.put("message", message);
        return answer;
    }

    private static StubServer.Response reply(String result, String message) {
        return StubServer.Response.json(answer(result, message).toJSONString());
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * A certificate this server makes for itself (a day long): its CN is the text the FRP client
     * compares, baseUrl's host and port up to the "com" that starts PREFIX.
     */
    public static X509Certificate certificate(String baseUrl) throws Exception {
        return certificate(baseUrl, StubServer.rsaKeys(), 86_400_000L);
    }

    private static X509Certificate certificate(String baseUrl, KeyPair keys, long validity) throws GeneralSecurityException {
        String url = baseUrl + PREFIX;
        String commonName = url.substring(url.indexOf("://") + 3, url.indexOf("com") + 3);
        long now = System.currentTimeMillis();
        return StubServer.selfSigned(keys, "CN=" + commonName + ", O=Stand-in server", now - 60_000, now + validity,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
    }

    /**
     * The key and certificate of the IDV and FRP server the app's configs name (https://127.0.0.1:8080,
     * domainList 127.0.0.1:8080/com), kept as data/tls/sdk.p12; its certificate, data/tls/sdk.cer, is in
     * the bank's certificate list (net-core/launchflow.json). Made on first use, for 20 years.
     */
    public static KeyStore identity() throws IOException, GeneralSecurityException {
        return StubServer.identity("sdk", () -> {
            KeyPair keys = StubServer.rsaKeys();
            return StubServer.keyStore(keys, certificate("https://127.0.0.1:8080", keys, 20L * 365 * 86_400_000L));
        });
    }
}
