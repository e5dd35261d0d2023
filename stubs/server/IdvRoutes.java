/*
 * Stand-in server routes for the ID-capture (IDV) calls, under /com/idv/ (IDVConfig.json):
 * getParams, getSeqNum, upload (multipart, the encrypted images and the encrypted key), captureIDImage,
 * checkID, sendLog, eventTracking, and the tutorial and terms pages. Each transaction's sequence
 * numbers, tokens and uploaded files are kept here. captureIDImage accepts only the numbers it issued
 * with the files uploaded under their tokens, and opens the images with the key the client encrypted
 * for data/idv/rsa.p12 (the private half of the app's Jrsapublickey.der). JSON replies are
 * {"code", "message", "result"}, "DJ000" on success.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class IdvRoutes {
    public static final String PREFIX = "/com/idv/";
    /** The slots of one capture: three images and the encrypted key, as seq / token / fid names. */
    private static final String[][] SLOTS = {
            {"idvSeqNum1", "tokenEncry1", "idvFID1"},
            {"idvSeqNum2", "tokenEncry2", "idvFID2"},
            {"idvSeqNum3", "tokenEncry3", "idvFID3"},
            {"metaDataNum", "metaDataEncry", "metaDataFID"}};

    /** One transaction: issued numbers and tokens, files by token, and whether a capture passed. */
    private static final class Transaction {
        final Map<String, String> issued = new HashMap<>();
        final Map<String, String> fileByToken = new HashMap<>();
        String capturedFileId;
    }

    private final Map<String, Transaction> transactions = new HashMap<>();
    private final Map<String, String> transactionByToken = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    /** Log lines and tracked event codes received, in order. */
    public final List<String> logs = new ArrayList<>();
    public final List<String> events = new ArrayList<>();
    private int nextSequence = 1;

    /** The routes of the last installed server, so tests can read what it received. */
    public static IdvRoutes last;

    private IdvRoutes() {
    }

    public static void install(StubServer server) {
        IdvRoutes routes = new IdvRoutes();
        last = routes;
        server.route(PREFIX, request -> {
            synchronized (routes) {
                return routes.handle(request);
            }
        });
    }

    private StubServer.Response handle(StubServer.Request request) throws Exception {
        String name = request.path.substring(PREFIX.length());
        if (name.equals("tutorial") || name.equals("terms")) {
            return page(name, request.query);
        }
        if (name.equals("upload")) {
            return upload(request);
        }
        JSONObject body = JSON.parseObject(request.bodyText());
        if (body == null || isBlank(body.getString("appID")) || isBlank(body.getString("transactionUniqueID"))) {
            return reply("DJ100", "appID and transactionUniqueID are needed", null);
        }
        switch (name) {
            case "getParams":
                return getParams(body, request.scheme + "://" + request.header("Host"));
            case "getSeqNum":
                return getSeqNum(body);
            case "captureIDImage":
                return captureIdImage(body);
            case "checkID":
                return checkId(body);
            case "sendLog":
                return sendLog(body);
            case "eventTracking":
                return eventTracking(body);
            default:
                return StubServer.Response.text(404, "no such call: " + name);
        }
    }

    /** Switches and the device list from data/idv/params.json; the video links point at this server. */
    private StubServer.Response getParams(JSONObject body, String server) throws Exception {
        JSONObject result = JSON.parseObject(new String(Files.readAllBytes(data("params.json").toPath()), StandardCharsets.UTF_8));
        for (String language : new String[]{"E", "S", "T"}) {
            result.put("tutorialVideoUrl" + language, server + PREFIX + "tutorial?language=" + language);
        }
        return reply("DJ000", "params for " + body.getString("channel"), result);
    }

    private StubServer.Response getSeqNum(JSONObject body) {
        String transactionId = body.getString("transactionUniqueID");
        Transaction transaction = new Transaction();
        transactions.put(transactionId, transaction);
        JSONObject result = new JSONObject();
        for (String[] slot : SLOTS) {
            String seqNum = String.format("%08d", nextSequence++);
            String token = Long.toHexString(Double.doubleToLongBits(Math.random())) + seqNum;
            transaction.issued.put(slot[0], seqNum);
            transaction.issued.put(slot[1], token);
            transactionByToken.put(token, transactionId);
            result.put(slot[0], seqNum);
            result.put(slot[1], token);
        }
        return reply("DJ000", "issued for " + transactionId, result);
    }

    /** Multipart: field Token and part "file"; the answer is "<body>count|status|name|type|fileId|host</body>". */
    private StubServer.Response upload(StubServer.Request request) throws Exception {
        Map<String, byte[]> parts = request.multipart();
        String token = parts.containsKey("Token") ? new String(parts.get("Token"), StandardCharsets.UTF_8) : "";
        byte[] file = parts.get("file");
        String transactionId = transactionByToken.get(token);
        String status;
        String fileId = "";
        if (transactionId == null) {
            status = "21";
        } else if (file == null || file.length == 0) {
            status = "9";
        } else if (transactions.get(transactionId).fileByToken.containsKey(token)) {
            status = "3";
        } else {
            status = "0";
            fileId = "F" + StubServer.hex(MessageDigest.getInstance("SHA-256").digest(file)).substring(0, 16);
            files.put(fileId, file);
            transactions.get(transactionId).fileByToken.put(token, fileId);
        }
        String line = "1|" + status + "|img|jpg|" + fileId + "|" + request.header("Host");
        return new StubServer.Response(200, "text/html; charset=utf-8",
                ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every slot must carry the number issued and the file uploaded under its token; the key file must
     * open with the server's private key and each image with that key as a JPEG.
     */
    private StubServer.Response captureIdImage(JSONObject body) throws Exception {
        Transaction transaction = transactions.get(body.getString("transactionUniqueID"));
        if (transaction == null) {
            return reply("DJ102", "unknown transaction", null);
        }
        JSONObject element = JSON.parseObject(body.getString("element"));
        if (element == null) {
            return reply("DJ100", "element missing", null);
        }
        element.put("metaDataNum", element.getString("metaDataSeqNum"));
        for (String[] slot : SLOTS) {
            String uploaded = transaction.fileByToken.get(transaction.issued.get(slot[1]));
            if (!transaction.issued.get(slot[0]).equals(element.getString(slot[0]))) {
                return reply("DJ103", slot[0] + " was not issued", null);
            }
            if (uploaded == null || !uploaded.equals(element.getString(slot[2]))) {
                return reply("DJ103", slot[2] + " was not uploaded", null);
            }
        }
        byte[] key;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, privateKey());
            key = rsa.doFinal(Base64.getMimeDecoder().decode(files.get(element.getString("metaDataFID"))));
        } catch (Exception e) {
            return reply("DJ104", "key does not open: " + e.getMessage(), null);
        }
        for (int n = 1; n <= 3; n++) {
            byte[] image;
            try {
                Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key, 0, 16));
                image = aes.doFinal(files.get(element.getString("idvFID" + n)));
            } catch (Exception e) {
                return reply("DJ104", "image " + n + " does not open: " + e.getMessage(), null);
            }
            if (image.length < 2 || (image[0] & 0xff) != 0xFF || (image[1] & 0xff) != 0xD8) {
                return reply("DJ104", "image " + n + " is not a JPEG", null);
            }
        }
        transaction.capturedFileId = "R" + StubServer.hex(MessageDigest.getInstance("SHA-256")
                .digest(element.toJSONString().getBytes(StandardCharsets.UTF_8))).substring(0, 16);
        JSONObject result = new JSONObject();
        result.put("idvSeqNum4", String.format("%08d", nextSequence++));
        result.put("idvFID4", transaction.capturedFileId);
        return reply("DJ000", "captured for " + body.getString("transactionType"), result);
    }

    /** Passes when this transaction's images were captured and checked. */
    private StubServer.Response checkId(JSONObject body) {
        Transaction transaction = transactions.get(body.getString("transactionUniqueID"));
        if (transaction == null || transaction.capturedFileId == null) {
            return reply("DJ105", "no ID captured for this transaction", null);
        }
        return reply("DJ000", "ID " + transaction.capturedFileId + " checked", new JSONObject());
    }

    private StubServer.Response sendLog(JSONObject body) {
        String log = body.getString("log");
        if (log == null) {
            return reply("DJ100", "log missing", null);
        }
        logs.add(log);
        return reply("DJ000", "logged " + logs.size(), new JSONObject());
    }

    /** eventTrackingMsg is {"data":[{code, time, interval, eventCategoryCode, errorCode}]}. */
    private StubServer.Response eventTracking(JSONObject body) {
        JSONObject message = JSON.parseObject(body.getString("eventTrackingMsg"));
        JSONArray data = message == null ? null : message.getJSONArray("data");
        if (data == null || data.isEmpty()) {
            return reply("DJ100", "no events", null);
        }
        for (int i = 0; i < data.size(); i++) {
            JSONObject event = data.getJSONObject(i);
            if (isBlank(event.getString("code")) || event.getString("time") == null || event.getString("time").length() != 17) {
                return reply("DJ100", "event " + i + " needs a code and a yyyyMMddHHmmssSSS time", null);
            }
        }
        for (int i = 0; i < data.size(); i++) {
            events.add(data.getJSONObject(i).getString("code"));
        }
        return reply("DJ000", "tracked " + data.size(), new JSONObject());
    }

    private static StubServer.Response page(String name, Map<String, String> query) {
        String title = ("terms".equals(name) ? "Terms: " + query.get("doc") : "ID capture tutorial")
                + " (" + query.get("language") + ")";
        return new StubServer.Response(200, "text/html; charset=utf-8",
                ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
    }

    private static StubServer.Response reply(String code, String message, JSONObject result) {
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        answer.put("message", message);
        answer.put("result", result);
        return StubServer.Response.json(answer.toJSONString());
    }

    private static PrivateKey privateKey() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(data("rsa.p12"))) {
            store.load(in, "changeit".toCharArray());
        }
        return (PrivateKey) store.getKey("idv", "changeit".toCharArray());
    }

    private static File data(String name) {
        return new File(new File(StubServer.dataDir(), "idv"), name);
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
