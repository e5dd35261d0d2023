/*
 * Stand-in for the relying-party server of the fingerprint login (FIO) and soft-token (sotp)
 * flows, and for the bank page's server that relays their registration messages (fiorp, sotprp).
 * UAF requests come from, and UAF responses are checked by, the FIDO stand-in (FidoRoutes) on the
 * same server, called in-process with the FIO id as the user name. It keeps the accounts it
 * registers (FIO id, dates, the soft token's OTP seed, lock state) and computes every answer from
 * the request and that data: the OTP seed and control time are sent RSA-encrypted under the key
 * the app hands in, and the OTP the app derives can be checked with {@link #otp}.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.io.File;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Routes four path prefixes to one synchronized handler, which logs each request body in received
 * by path and then dispatches on the exact path. A regRequests call creates an Account (the sotprp
 * one reuses a known FIO id) and records its request ids in pending; the matching regResponses
 * removes those ids and checks the UAF messages through the in-process FIDO routes, and the sotprp
 * one also gives the account a random 32-byte seed. Transactions chain in a set order:
 * transactionRequests hands out a silent-authenticator request, transactionResponses checks it and
 * hands out a user-factor request, and an authentication response consumes that id. Each pending
 * id is removed on first use. All accounts live in memory in the last installed instance, which
 * the static otp method reads.
 */
final class TokenRoutes {
    static final String[] SILENT = {"D409#0601", "D409#0602"};
    static final String[] FINGERPRINT = {"D409#0101", "D409#0102"};
    static final String[] PASSCODE = {"D409#0301", "D409#0302"};
    static final int OK = 1200;

    /** A user the server has registered. */
    static final class Account {
        final String fioId;
        String cin;
        String registrationDate;
        byte[] preOtp;
        boolean locked;
        String keyId;
        String passcodeKeyId;
        /** The server's answer to the account's last successful UAF authentication. */
        String lastConfirmation;

        Account(String fioId) {
            this.fioId = fioId;
        }
    }

    private final StubServer server;
    /** The FIDO stand-in's routes (FidoRoutes) on the same server. */
    private final StubServer.Route fido;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    /** Request id -> FIO id, for every UAF request handed out and not yet answered. */
    private final Map<String, String> pending = new HashMap<>();
    /** Received messages, newest last, by endpoint. */
    final Map<String, List<String>> received = new HashMap<>();

    private TokenRoutes(StubServer server, StubServer.Route fido) {
        this.server = server;
        this.fido = fido;
    }

    static TokenRoutes installed;

    static void install(StubServer server, StubServer.Route fido) {
        TokenRoutes routes = new TokenRoutes(server, fido);
        installed = routes;
        for (String prefix : new String[] {"/fio/v1/", "/sotp/v1/", "/fiorp/v1/", "/sotprp/v1/"}) {
            server.route(prefix, routes::handle);
        }
    }

    private synchronized StubServer.Response handle(StubServer.Request request) throws Exception {
        String path = request.path.substring(1);
        String body = request.bodyText();
        received.computeIfAbsent(path, k -> new ArrayList<>()).add(body);
        JsonObject in = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        switch (path) {
            case "fio/v1/facets":
                return json(facets());
            case "fio/v1/acceptedAAIDs":
            case "sotp/v1/acceptedAAIDs":
                return json(acceptedAaids());
            case "fio/v1/aosDaonWhitelistModels":
                return json(whitelist());
            case "sotp/v1/deviceVerifyRequests":
                return json(verifyDevice(in));
            case "fio/v1/transactionRequests":
            case "sotp/v1/transactionRequests":
            case "sotp/v1/lockRequests":
                return transactionRequest(path, str(in, "fioId"));
            case "fio/v1/transactionResponses":
            case "sotp/v1/transactionResponses":
                return transactionResponse(path, in);
            case "fio/v1/authenticationResponses":
                return fioAuthentication(in);
            case "sotp/v1/authenticationResponsesV2":
                return softTokenAuthentication(in);
            case "sotp/v1/lockResponses":
                return lock(in);
            case "fio/v1/cancelResponses":
            case "sotp/v1/cancelResponses":
                return cancel(in);
            case "sotp/v1/preRegistrationRequests":
                return preRegistration(str(in, "fioId"));
            case "sotp/v1/registrationInfo":
                return registrationInfo(str(in, "fioId"));
            case "fiorp/v1/regRequests":
                return json(fioRegRequest(in));
            case "fiorp/v1/regResponses":
                return json(fioRegResponse(in));
            case "sotprp/v1/regRequests":
                return json(softTokenRegRequest(in));
            case "sotprp/v1/regResponses":
                return softTokenRegResponse(in);
            case "sotprp/v1/terms":
                return new StubServer.Response(200, "text/html; charset=utf-8",
                        ("<html><body><p>" + request.params().getOrDefault("doc", "terms") + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            default:
                return error(404, 903, "unknown endpoint " + path);
        }
    }

    // ---- device and policy checks ----

    private JsonObject facets() {
        JsonObject version = new JsonObject();
        version.addProperty("major", 1);
        version.addProperty("minor", 0);
        JsonObject facet = new JsonObject();
        facet.add("version", version);
        JsonArray ids = new JsonArray();
        ids.add(FidoRoutes.DEFAULT_APP_ID);
        facet.add("ids", ids);
        JsonArray trusted = new JsonArray();
        trusted.add(facet);
        JsonObject out = new JsonObject();
        out.add("trustedFacets", trusted);
        return out;
    }

    /** Each family alone is an accepted set, and silent together with either user factor. */
    private JsonObject acceptedAaids() {
        JsonArray sets = new JsonArray();
        for (String[] family : new String[][] {FINGERPRINT, PASSCODE}) {
            for (String aaid : family) {
                sets.add(set(aaid));
            }
        }
        JsonObject out = new JsonObject();
        out.add("aaids", sets);
        return out;
    }

    private static JsonArray set(String... aaids) {
        JsonArray set = new JsonArray();
        for (String aaid : aaids) {
            set.add(aaid);
        }
        return set;
    }

    /** The models in data/token/models.txt, one a line. */
    private static List<String> models(String file) throws Exception {
        List<String> out = new ArrayList<>();
        File f = new File(new File(StubServer.dataDir(), "token"), file);
        if (f.exists()) {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    out.add(line.trim());
                }
            }
        }
        return out;
    }

    private JsonObject whitelist() throws Exception {
        JsonArray list = new JsonArray();
        for (String model : models("models.txt")) {
            JsonObject entry = new JsonObject();
            entry.addProperty("buildModel", model);
            list.add(entry);
        }
        JsonObject out = new JsonObject();
        out.add("aosWhitelistDaonList", list);
        return out;
    }

    /**
     * Refused models (data/token/refused.txt, "model code" a line) get their code; fingerprint on a
     * model outside the whitelist gets 814 (use the passcode); a locked FIO id gets 822.
     */
    private JsonObject verifyDevice(JsonObject in) throws Exception {
        String model = str(in, "model");
        String authType = str(in, "authType");
        int code = 0;
        String message = "OK";
        for (String line : models("refused.txt")) {
            String[] parts = line.split("\\s+");
            if (parts.length == 2 && parts[0].equals(model)) {
                code = Integer.parseInt(parts[1]);
                message = "Device refused";
            }
        }
        Account account = accounts.get(str(in, "fioId"));
        if (code == 0 && account != null && account.locked) {
            code = 822;
            message = "User account is locked";
        }
        if (code == 0 && !"P".equalsIgnoreCase(authType) && !models("models.txt").contains(model)) {
            code = 814;
            message = "Fingerprint not supported on this model";
        }
        JsonObject out = new JsonObject();
        out.addProperty("result", code == 0);
        out.addProperty("code", code);
        out.addProperty("message", message);
        return out;
    }

    // ---- transactions ----

    /** The silent authenticator signs first; an unknown FIO id has no transaction (""). */
    private StubServer.Response transactionRequest(String path, String fioId) throws Exception {
        Account account = accounts.get(fioId);
        if (fioId == null || account == null) {
            return error(400, 800, "No user registered");
        }
        String requestId = UUID.randomUUID().toString();
        String uaf = authRequest(fioId, SILENT);
        JsonObject out = new JsonObject();
        out.addProperty("fidoAuthenticationRequest", uaf == null ? "" : uaf);
        out.addProperty(path.endsWith("lockRequests") ? "authenticationRequestId" : "transactionRequestId", requestId);
        if (uaf != null) {
            pending.put(requestId, fioId);
        }
        return json(out);
    }

    /** Checks the silent signature, then asks for the user's fingerprint (fio) or either factor (sotp). */
    private StubServer.Response transactionResponse(String path, JsonObject in) throws Exception {
        String fioId = pending.remove(str(in, "authenticationRequestId"));
        if (fioId == null) {
            return error(400, 903, "Unknown transaction request");
        }
        JsonObject check = uaf("authResponse", str(in, "fidoAuthenticationResponse"));
        int status = check.get("statusCode").getAsInt();
        JsonObject out = new JsonObject();
        out.addProperty("id", Math.abs(random.nextLong()));
        out.addProperty("fidoAuthenticationResponse", check.get("uafMessage").getAsString());
        out.addProperty("fidoResponseCode", status);
        out.addProperty("fidoResponseMsg", status == OK ? "OK" : "Authentication failed");
        if (status == OK) {
            accounts.get(fioId).lastConfirmation = check.get("uafMessage").getAsString();
            String bioRequestId = UUID.randomUUID().toString();
            String bio = path.startsWith("fio") ? authRequest(fioId, FINGERPRINT) : authRequest(fioId, FINGERPRINT, PASSCODE);
            if (bio != null) {
                out.addProperty("fidoBioAuthenticationRequest", bio);
                out.addProperty("bioTransactionRequestId", bioRequestId);
                pending.put(bioRequestId, fioId);
            }
        }
        return json(out);
    }

    private StubServer.Response fioAuthentication(JsonObject in) throws Exception {
        String fioId = pending.remove(str(in, "bioAuthenticationRequestId"));
        if (fioId == null) {
            return error(400, 903, "Unknown authentication request");
        }
        JsonObject check = uaf("authResponse", str(in, "fidoBioAuthenticationResponse"));
        int status = check.get("statusCode").getAsInt();
        JsonObject out = new JsonObject();
        out.addProperty("fidoBioAuthenticationResponse", check.get("uafMessage").getAsString());
        out.addProperty("fidoBioResponseCode", status);
        out.addProperty("fidoBioResponseMsg", status == OK ? "OK" : "Authentication failed");
        return json(out);
    }

    /**
     * Checks the signature and sends the account's OTP seed and the control time (epoch ms),
     * each RSA-encrypted under the public key the app put in the response's "publicKey" extension.
     */
    private StubServer.Response softTokenAuthentication(JsonObject in) throws Exception {
        String fioId = pending.remove(str(in, "bioAuthenticationRequestId"));
        Account account = fioId == null ? null : accounts.get(fioId);
        if (account == null) {
            return error(400, 903, "Unknown authentication request");
        }
        if (account.locked) {
            return error(403, 822, "User account is locked");
        }
        String uafResponse = str(in, "fidoBioAuthenticationResponse");
        JsonObject check = uaf("authResponse", uafResponse);
        int status = check.get("statusCode").getAsInt();
        JsonObject out = new JsonObject();
        out.addProperty("fidoBioAuthenticationResponse", check.get("uafMessage").getAsString());
        out.addProperty("fidoBioResponseCode", status);
        out.addProperty("fidoBioResponseMsg", status == OK ? "OK" : "Authentication failed");
        if (status == OK) {
            PublicKey key = extensionKey(uafResponse);
            if (key == null) {
                return error(400, 807, "No public key extension");
            }
            out.addProperty("encOTP", encrypt(key, account.preOtp));
            out.addProperty("controlTS", encrypt(key, String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8)));
        }
        return json(out);
    }

    private StubServer.Response lock(JsonObject in) throws Exception {
        String fioId = pending.remove(str(in, "authenticationRequestId"));
        Account account = fioId == null ? null : accounts.get(fioId);
        if (account == null) {
            return error(400, 903, "Unknown lock request");
        }
        JsonObject check = uaf("authResponse", str(in, "fidoAuthenticationResponse"));
        int status = check.get("statusCode").getAsInt();
        if (status == OK) {
            account.locked = true;
        }
        JsonObject out = new JsonObject();
        out.addProperty("fidoAuthenticationResponse", check.get("uafMessage").getAsString());
        out.addProperty("fidoResponseCode", status);
        return json(out);
    }

    private StubServer.Response cancel(JsonObject in) {
        boolean known = pending.remove(str(in, "authenticationRequestId")) != null;
        JsonObject out = new JsonObject();
        out.addProperty("fidoResponseCode", known ? OK : 1498);
        out.addProperty("fidoResponseMsg", known ? "Cancelled" : "Unknown request");
        return json(out);
    }

    private StubServer.Response preRegistration(String fioId) {
        if (fioId == null || !accounts.containsKey(fioId)) {
            return error(400, 800, "No user registered");
        }
        JsonObject out = new JsonObject();
        out.addProperty("fioId", fioId);
        return json(out);
    }

    private StubServer.Response registrationInfo(String fioId) {
        Account account = accounts.get(fioId);
        if (account == null || account.registrationDate == null) {
            return error(400, 800, "No user registered");
        }
        JsonObject out = new JsonObject();
        out.addProperty("registrationDate", account.registrationDate);
        return json(out);
    }

    // ---- registrations relayed by the page ----

    private JsonObject fioRegRequest(JsonObject in) throws Exception {
        Account account = new Account(UUID.randomUUID().toString());
        account.cin = str(in, "cin");
        accounts.put(account.fioId, account);
        JsonObject out = new JsonObject();
        out.addProperty("fioId", account.fioId);
        addRegRequests(out, account.fioId, FINGERPRINT);
        return out;
    }

    private void addRegRequests(JsonObject out, String fioId, String[]... userFactor) throws Exception {
        String silentId = UUID.randomUUID().toString();
        String regId = UUID.randomUUID().toString();
        out.addProperty("fidoSilentRegistrationRequest", regRequest(fioId, SILENT));
        out.addProperty("silentRegistrationRequestId", silentId);
        List<String> aaids = new ArrayList<>();
        for (String[] family : userFactor) {
            for (String aaid : family) {
                aaids.add(aaid);
            }
        }
        out.addProperty("fidoRegistrationRequest", regRequest(fioId, aaids.toArray(new String[0])));
        out.addProperty("registrationRequestId", regId);
        pending.put(silentId, fioId);
        pending.put(regId, fioId);
    }

    private JsonObject fioRegResponse(JsonObject in) throws Exception {
        String fioId = str(in, "fioId");
        boolean known = fioId != null && fioId.equals(pending.remove(str(in, "silentRegistrationChallengeId")))
                & fioId.equals(pending.remove(str(in, "registrationChallengeId")));
        JsonObject out = new JsonObject();
        out.addProperty("fioId", fioId);
        registered(out, known, "fidoSilentRegistrationConfirmation", "fidoSilentResponseCode", "fidoSilentResponseMsg",
                str(in, "fidoSilentRegistrationResponse"));
        registered(out, known, "fidoRegistrationConfirmation", "fidoResponseCode", "fidoResponseMsg",
                str(in, "fidoRegistrationResponse"));
        if (out.get("fidoSilentResponseCode").getAsInt() == OK && out.get("fidoResponseCode").getAsInt() == OK) {
            accounts.get(fioId).registrationDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        }
        return out;
    }

    private void registered(JsonObject out, boolean known, String confirmation, String code, String msg, String uafResponse) throws Exception {
        int status = 1498;
        String message = "Unknown registration request";
        if (known && uafResponse != null) {
            JsonObject check = uaf("regResponse", uafResponse);
            status = check.get("statusCode").getAsInt();
            out.addProperty(confirmation, check.get("uafMessage").getAsString());
            message = status == OK ? "OK" : "Registration failed";
        }
        out.addProperty(code, status);
        out.addProperty(msg, message);
    }

    /** A new FIO id (newRegInd) gets a silent registration too; the user factor follows authType. */
    private JsonObject softTokenRegRequest(JsonObject in) throws Exception {
        String authType = str(in, "authType") == null ? "B" : str(in, "authType").toUpperCase();
        String fioId = str(in, "fioId");
        boolean newReg = fioId == null || !accounts.containsKey(fioId);
        Account account = newReg ? new Account(UUID.randomUUID().toString()) : accounts.get(fioId);
        account.cin = str(in, "asKey");
        accounts.put(account.fioId, account);
        JsonObject out = new JsonObject();
        out.addProperty("fioId", account.fioId);
        out.addProperty("newRegInd", newReg);
        out.addProperty("authType", authType);
        if ("P".equals(authType)) {
            addRegRequests(out, account.fioId, PASSCODE);
        } else if ("F".equals(authType)) {
            addRegRequests(out, account.fioId, FINGERPRINT);
        } else {
            addRegRequests(out, account.fioId, FINGERPRINT, PASSCODE);
        }
        if (!newReg) {
            // An existing user signed in before; the app hands the server's answer to its SDK.
            out.remove("fidoSilentRegistrationRequest");
            out.addProperty("fidoAuthenticationResponse", account.lastConfirmation);
            out.addProperty("fidoResponseCode", account.lastConfirmation == null ? 1498 : OK);
        }
        out.addProperty("tcUrl", server.baseUrl() + "/sotprp/v1/terms?doc=terms");
        out.addProperty("pcdUrl", server.baseUrl() + "/sotprp/v1/terms?doc=passcode");
        return out;
    }

    /**
     * Checks the registrations, makes the account's OTP seed and sends it encrypted under the key
     * in the registration response's "publicKey" extension.
     */
    private StubServer.Response softTokenRegResponse(JsonObject in) throws Exception {
        String fioId = str(in, "fioId");
        Account account = fioId == null ? null : accounts.get(fioId);
        if (account == null || !fioId.equals(pending.remove(str(in, "registrationChallengeId")))) {
            return error(400, 903, "Unknown registration request");
        }
        boolean newReg = in.has("newRegInd") && in.get("newRegInd").getAsBoolean();
        JsonObject out = new JsonObject();
        out.addProperty("fioId", fioId);
        out.addProperty("newRegInd", newReg);
        if (newReg) {
            registered(out, fioId.equals(pending.remove(str(in, "silentRegistrationChallengeId"))), "fidoSilentRegistrationConfirmation",
                    "fidoSilentResponseCode", "fidoSilentResponseMsg", str(in, "fidoSilentRegistrationResponse"));
        }
        String uafResponse = str(in, "fidoRegistrationResponse");
        registered(out, true, "fidoRegistrationConfirmation", "fidoResponseCode", "fidoResponseMsg", uafResponse);
        if (out.get("fidoResponseCode").getAsInt() == OK) {
            PublicKey key = extensionKey(uafResponse);
            if (key == null) {
                return error(400, 807, "No public key extension");
            }
            account.preOtp = new byte[32];
            random.nextBytes(account.preOtp);
            account.registrationDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            for (JsonElement r : registrations(fioId)) {
                JsonObject reg = r.getAsJsonObject();
                String aaid = reg.get("aaid").getAsString();
                if (aaid.startsWith("D409#03")) {
                    account.passcodeKeyId = reg.get("keyId").getAsString();
                } else if (aaid.startsWith("D409#01")) {
                    account.keyId = reg.get("keyId").getAsString();
                    out.addProperty("aaidForKeyId", aaid);
                }
            }
            out.addProperty("keyId", account.keyId);
            out.addProperty("passcodeKeyId", account.passcodeKeyId);
            out.addProperty("appId", FidoRoutes.DEFAULT_APP_ID);
            out.addProperty("encOTP", encrypt(key, account.preOtp));
        }
        return json(out);
    }

    // ---- the OTP ----

    /** The 6-digit OTP of the FIO id's seed for the transaction data at the given time. */
    static String otp(String fioId, String txnData, long timeMs) throws Exception {
        Account account = installed.accounts.get(fioId);
        byte[] txnHash = MessageDigest.getInstance("SHA-512").digest(txnData.getBytes(StandardCharsets.UTF_8));
        byte[] key = ByteBuffer.allocate(account.preOtp.length + txnHash.length).put(account.preOtp).put(txnHash).array();
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(key, "HmacSHA512"));
        byte[] hs = mac.doFinal(Long.toString(Math.floorDiv(timeMs / 1000, 30)).getBytes(StandardCharsets.UTF_8));
        int offset = hs[hs.length - 1] & 0x0f;
        long p = ((hs[offset] & 0xffL) << 24) | ((hs[offset + 1] & 0xffL) << 16) | ((hs[offset + 2] & 0xffL) << 8) | (hs[offset + 3] & 0xffL);
        return String.format("%06d", (p & 0x7FFFFFFF) % 1000000L);
    }

    // ---- helpers ----

    /** The RSA key in the message's "publicKey" extension (PKCS#1, URL-safe Base64), wherever the app put it. */
    private static PublicKey extensionKey(String uafResponse) {
        try {
            JsonObject ext = findExtension(JsonParser.parseString(uafResponse), "publicKey");
            if (ext != null) {
                org.bouncycastle.asn1.pkcs.RSAPublicKey rsa = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(
                        Base64.getUrlDecoder().decode(ext.get("data").getAsString()));
                return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
            }
        } catch (Exception ignored) {
            // no usable key
        }
        return null;
    }

    private static JsonObject findExtension(JsonElement json, String id) {
        if (json.isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray()) {
                JsonObject found = findExtension(e, id);
                if (found != null) {
                    return found;
                }
            }
        } else if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            if (object.has("id") && object.has("data") && id.equals(object.get("id").getAsString())) {
                return object;
            }
            for (Map.Entry<String, JsonElement> e : object.entrySet()) {
                JsonObject found = findExtension(e.getValue(), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String encrypt(PublicKey key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(data));
    }

    /** A UAF Reg request from the FIDO stand-in, accepting any one of the AAIDs. */
    private String regRequest(String user, String... aaids) throws Exception {
        JsonArray messages = JsonParser.parseString(fido("GET", "regRequest?username=" + enc(user) + "&aaid=" + enc(aaids[0]), null)).getAsJsonArray();
        JsonArray accepted = new JsonArray();
        for (String aaid : aaids) {
            JsonArray set = new JsonArray();
            JsonObject criteria = new JsonObject();
            criteria.add("aaid", set(aaid));
            set.add(criteria);
            accepted.add(set);
        }
        messages.get(0).getAsJsonObject().getAsJsonObject("policy").add("accepted", accepted);
        return messages.toString();
    }

    /** A UAF Auth request for the user's keys of the AAIDs; null when the user has none. */
    private String authRequest(String user, String[]... families) throws Exception {
        JsonArray first = null;
        JsonArray accepted = new JsonArray();
        for (String[] family : families) {
            for (String aaid : family) {
                if (fido("GET", "registrations?username=" + enc(user) + "&aaid=" + enc(aaid), null).equals("[]")) {
                    continue;
                }
                JsonArray messages = JsonParser.parseString(fido("GET", "authRequest?username=" + enc(user) + "&aaid=" + enc(aaid), null)).getAsJsonArray();
                if (first == null) {
                    first = messages;
                }
                accepted.addAll(messages.get(0).getAsJsonObject().getAsJsonObject("policy").getAsJsonArray("accepted"));
            }
        }
        if (first == null) {
            return null;
        }
        first.get(0).getAsJsonObject().getAsJsonObject("policy").add("accepted", accepted);
        return first.toString();
    }

    private JsonArray registrations(String user) throws Exception {
        JsonArray all = new JsonArray();
        for (String[] family : new String[][] {FINGERPRINT, PASSCODE}) {
            for (String aaid : family) {
                all.addAll(JsonParser.parseString(fido("GET", "registrations?username=" + enc(user) + "&aaid=" + enc(aaid), null)).getAsJsonArray());
            }
        }
        return all;
    }

    private JsonObject uaf(String endpoint, String uafMessage) throws Exception {
        if (uafMessage == null) {
            JsonObject out = new JsonObject();
            out.addProperty("statusCode", 1498);
            out.addProperty("uafMessage", "");
            return out;
        }
        return JsonParser.parseString(fido("POST", endpoint, uafMessage)).getAsJsonObject();
    }

    /** A call on this server's FIDO routes, made in-process. */
    private String fido(String method, String endpoint, String body) throws Exception {
        int query = endpoint.indexOf('?');
        StubServer.Request request = new StubServer.Request(method, server.baseUrl().split(":")[0],
                FidoRoutes.PREFIX + (query < 0 ? endpoint : endpoint.substring(0, query)),
                StubServer.parseQuery(query < 0 ? "" : endpoint.substring(query + 1)), new HashMap<>(),
                body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
        return new String(fido.handle(request).body, StandardCharsets.UTF_8);
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String str(JsonObject in, String name) {
        return in.has(name) && !in.get(name).isJsonNull() ? in.get(name).getAsString() : null;
    }

    private static StubServer.Response json(JsonObject out) {
        return StubServer.Response.json(out.toString());
    }

    /** An error status with the Error body the app parses {code, message}. */
    private static StubServer.Response error(int status, int code, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.addProperty("message", message);
        return new StubServer.Response(status, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }
}
