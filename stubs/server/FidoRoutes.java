/*
 * Stand-in for the FIDO UAF server the SDK (com.qualevik.fido) talks to through the app: it issues
 * registration, authentication and deregistration requests with fresh challenges and the policy
 * for the app's authenticators, checks the responses it receives (final challenge, TLV
 * assertion, signature with the registered key) and keeps the registrations.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes each request by the path after the prefix to an operation and wraps the result as JSON;
 * the handler is synchronized because all operations share the challenge map, the registration
 * list and the lazily made OTP key pair. The request operations store a random challenge against
 * the user, and the matching response operation removes it through the fcParams before any check,
 * so each challenge is spent even when verification then fails. A registration response stores its
 * keys only after every assertion's final-challenge hash and signature check out, and an
 * authentication response is checked against those stored keys. An OTP check can succeed only
 * after an OTP registration request has created the leaf key and a registration has supplied the
 * device's ECDH key.
 */
final class FidoRoutes {
    static final String PREFIX = "/fido/uaf/";
    static final String DEFAULT_APP_ID = "https://127.0.0.1/fido/uaf/facets";
    static final String DEFAULT_AAID = "D409#0302";
    /** The OTP authenticator: its registration carries the server's key chain and the OTP policy. */
    static final String OTP_AAID = "D409#0801";
    static final short OK = 1200;
    static final short INVALID = 1498;

    static final int TAG_REG_ASSERTION = 0x3E01, TAG_AUTH_ASSERTION = 0x3E02, TAG_KRD = 0x3E03,
            TAG_SIGNED_DATA = 0x3E04, TAG_SIGNATURE = 0x2E06, TAG_KEYID = 0x2E09, TAG_FCH = 0x2E0A,
            TAG_AAID = 0x2E0B, TAG_PUB_KEY = 0x2E0C,
            TAG_ATTESTATION_FULL = 0x3E07, TAG_ATTESTATION_SURROGATE = 0x3E08;

    /** A key a user registered. */
    static final class Registration {
        final String userName;
        final String aaid;
        final String keyId;
        final byte[] publicKey;
        /** The OTP authenticator's ECDH public key (X.509), for OTP checks. */
        byte[] otpKey;

        Registration(String userName, String aaid, String keyId, byte[] publicKey) {
            this.userName = userName;
            this.aaid = aaid;
            this.keyId = keyId;
            this.publicKey = publicKey;
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> challenges = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    /**
     * The OTP authenticator's leaf key, whose certificate the OTP registration hands out: one for all
     * users, as the device keeps one OTP seed per authenticator.
     */
    private KeyPair otpKey;

    private FidoRoutes() {
    }

    /** Installs the routes; returns them for the token stand-in's in-process calls. */
    static StubServer.Route install(StubServer server) {
        FidoRoutes routes = new FidoRoutes();
        server.route(PREFIX, routes::handle);
        return routes::handle;
    }

    private synchronized StubServer.Response handle(StubServer.Request request) throws Exception {
        Map<String, String> p = request.params();
        String user = p.getOrDefault("username", "");
        String appId = p.getOrDefault("appID", DEFAULT_APP_ID);
        String aaid = p.getOrDefault("aaid", DEFAULT_AAID);
        switch (request.path.substring(PREFIX.length())) {
            case "regRequest":
                return StubServer.Response.json(regRequest(user, appId, aaid));
            case "regResponse":
                return StubServer.Response.json(result(regResponse(request.bodyText()), request.bodyText()));
            case "authRequest":
                return StubServer.Response.json(authRequest(user, appId, aaid, p.get("transaction")));
            case "authResponse":
                return StubServer.Response.json(result(authResponse(request.bodyText()), request.bodyText()));
            case "deregRequest":
                return StubServer.Response.json(deregRequest(user, appId, aaid));
            case "otpCheck":
                return StubServer.Response.json(result(otpCheck(user, p.getOrDefault("otp", "")), p.get("otp")));
            case "registrations":
                return StubServer.Response.json(gson.toJson(listFor(user, aaid)));
            default:
                return StubServer.Response.text(404, "unknown FIDO endpoint");
        }
    }

    private String result(short status, String uafMessage) {
        JsonObject result = new JsonObject();
        result.addProperty("statusCode", status);
        result.addProperty("uafMessage", uafMessage);
        return result.toString();
    }

    private JsonObject header(String op, String appId, String user) {
        JsonObject upv = new JsonObject();
        upv.addProperty("major", 1);
        upv.addProperty("minor", 0);
        JsonObject header = new JsonObject();
        header.add("upv", upv);
        header.addProperty("op", op);
        header.addProperty("appID", appId);
        header.addProperty("serverData", b64(("user=" + user).getBytes(StandardCharsets.UTF_8)));
        return header;
    }

    private String challengeFor(String user) {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String challenge = b64(bytes);
        challenges.put(challenge, user);
        return challenge;
    }

    private static JsonObject criteria(String aaid, String keyId) {
        JsonObject criteria = new JsonObject();
        JsonArray aaids = new JsonArray();
        aaids.add(aaid);
        criteria.add("aaid", aaids);
        if (keyId != null) {
            JsonArray keys = new JsonArray();
            keys.add(keyId);
            criteria.add("keyIDs", keys);
        }
        return criteria;
    }

    private String regRequest(String user, String appId, String aaid) throws Exception {
        JsonObject message = new JsonObject();
        JsonObject header = header("Reg", appId, user);
        if (OTP_AAID.equals(aaid)) {
            if (otpKey == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                otpKey = generator.generateKeyPair();
            }
            KeyPair leaf = otpKey;
            JsonArray chain = new JsonArray();
            chain.add(b64(selfSigned(leaf, user)));
            JsonArray exts = new JsonArray();
            exts.add(extension("com.qualevik." + OTP_AAID + ".ootpKeyChain", chain.toString()));
            exts.add(extension("com.qualevik.sdk.ootpPolicy", "[[{\"aaid\":[\"" + OTP_AAID + "\"]}]]"));
            header.add("exts", exts);
        }
        message.add("header", header);
        message.addProperty("challenge", challengeFor(user));
        message.addProperty("username", user);
        JsonArray set = new JsonArray();
        set.add(criteria(aaid, null));
        JsonArray accepted = new JsonArray();
        accepted.add(set);
        JsonObject policy = new JsonObject();
        policy.add("accepted", accepted);
        message.add("policy", policy);
        JsonArray messages = new JsonArray();
        messages.add(message);
        return messages.toString();
    }

    private String authRequest(String user, String appId, String aaid, String transactionText) {
        JsonObject message = new JsonObject();
        message.add("header", header("Auth", appId, user));
        message.addProperty("challenge", challengeFor(user));
        JsonArray accepted = new JsonArray();
        for (Registration r : listFor(user, aaid)) {
            JsonArray set = new JsonArray();
            set.add(criteria(r.aaid, r.keyId));
            accepted.add(set);
        }
        if (accepted.size() == 0) {
            JsonArray set = new JsonArray();
            set.add(criteria(aaid, null));
            accepted.add(set);
        }
        JsonObject policy = new JsonObject();
        policy.add("accepted", accepted);
        message.add("policy", policy);
        if (transactionText != null) {
            JsonObject transaction = new JsonObject();
            transaction.addProperty("contentType", "text/plain");
            transaction.addProperty("content", b64(transactionText.getBytes(StandardCharsets.UTF_8)));
            JsonArray transactions = new JsonArray();
            transactions.add(transaction);
            message.add("transaction", transactions);
        }
        JsonArray messages = new JsonArray();
        messages.add(message);
        return messages.toString();
    }

    /** Deregisters the user's keys of the AAID on the server and tells the client which. */
    private String deregRequest(String user, String appId, String aaid) {
        JsonArray authenticators = new JsonArray();
        for (Registration r : listFor(user, aaid)) {
            JsonObject entry = new JsonObject();
            entry.addProperty("aaid", r.aaid);
            entry.addProperty("keyID", r.keyId);
            authenticators.add(entry);
            registrations.remove(r);
        }
        JsonObject message = new JsonObject();
        message.add("header", header("Dereg", appId, user));
        message.add("authenticators", authenticators);
        JsonArray messages = new JsonArray();
        messages.add(message);
        return messages.toString();
    }

    private List<Registration> listFor(String user, String aaid) {
        List<Registration> out = new ArrayList<>();
        for (Registration r : registrations) {
            if (r.userName.equals(user) && (aaid == null || r.aaid.equals(aaid))) {
                out.add(r);
            }
        }
        return out;
    }

    /** The user the challenge inside fcParams was issued to; each challenge is used once. */
    private String takeChallenge(String fcParams) {
        JsonObject params = JsonParser.parseString(new String(unb64(fcParams), StandardCharsets.UTF_8)).getAsJsonObject();
        return challenges.remove(params.get("challenge").getAsString());
    }

    private short regResponse(String body) {
        try {
            JsonObject response = JsonParser.parseString(body).getAsJsonArray().get(0).getAsJsonObject();
            String fcParams = response.get("fcParams").getAsString();
            String user = takeChallenge(fcParams);
            if (user == null) {
                return INVALID;
            }
            List<Registration> accepted = new ArrayList<>();
            for (JsonElement element : response.getAsJsonArray("assertions")) {
                Map<Integer, byte[]> outer = parse(unb64(element.getAsJsonObject().get("assertion").getAsString()));
                Map<Integer, byte[]> inner = parse(outer.get(TAG_REG_ASSERTION));
                byte[] krdValue = inner.get(TAG_KRD);
                Map<Integer, byte[]> krd = parse(krdValue);
                byte[] attestationValue = inner.containsKey(TAG_ATTESTATION_SURROGATE)
                        ? inner.get(TAG_ATTESTATION_SURROGATE) : inner.get(TAG_ATTESTATION_FULL);
                Map<Integer, byte[]> attestation = parse(attestationValue == null ? new byte[0] : attestationValue);
                byte[] publicKey = krd.get(TAG_PUB_KEY);
                if (!sameHash(sha256(fcParams.getBytes(StandardCharsets.UTF_8)), krd.get(TAG_FCH))
                        || !verify(publicKey, tlv(TAG_KRD, krdValue), attestation.get(TAG_SIGNATURE))) {
                    return INVALID;
                }
                Registration registration = new Registration(user, new String(krd.get(TAG_AAID), StandardCharsets.UTF_8),
                        b64(krd.get(TAG_KEYID)), publicKey);
                JsonArray exts = element.getAsJsonObject().getAsJsonArray("exts");
                for (int i = 0; exts != null && i < exts.size(); i++) {
                    JsonObject ext = exts.get(i).getAsJsonObject();
                    if ("com.qualevik.otp.ecdhPubKey".equals(ext.get("id").getAsString())) {
                        registration.otpKey = Base64.getMimeDecoder().decode(ext.get("data").getAsString());
                    }
                }
                accepted.add(registration);
            }
            registrations.addAll(accepted);
            return OK;
        } catch (Exception e) {
            return INVALID;
        }
    }

    private short authResponse(String body) {
        try {
            JsonObject response = JsonParser.parseString(body).getAsJsonArray().get(0).getAsJsonObject();
            String fcParams = response.get("fcParams").getAsString();
            String user = takeChallenge(fcParams);
            if (user == null) {
                return INVALID;
            }
            for (JsonElement element : response.getAsJsonArray("assertions")) {
                Map<Integer, byte[]> inner = parse(parse(unb64(element.getAsJsonObject().get("assertion").getAsString())).get(TAG_AUTH_ASSERTION));
                byte[] signedValue = inner.get(TAG_SIGNED_DATA);
                Map<Integer, byte[]> signed = parse(signedValue);
                Registration key = null;
                for (Registration r : listFor(user, new String(signed.get(TAG_AAID), StandardCharsets.UTF_8))) {
                    if (r.keyId.equals(b64(signed.get(TAG_KEYID)))) {
                        key = r;
                    }
                }
                if (key == null
                        || !sameHash(sha256(fcParams.getBytes(StandardCharsets.UTF_8)), signed.get(TAG_FCH))
                        || !verify(key.publicKey, tlv(TAG_SIGNED_DATA, signedValue), inner.get(TAG_SIGNATURE))) {
                    return INVALID;
                }
            }
            return OK;
        } catch (Exception e) {
            return INVALID;
        }
    }

    private static boolean sameHash(byte[] a, byte[] b) {
        return b != null && MessageDigest.isEqual(a, b);
    }

    private static boolean verify(byte[] publicKey, byte[] data, byte[] signature) throws Exception {
        if (publicKey == null || signature == null) {
            return false;
        }
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }

    private static JsonObject extension(String id, String data) {
        JsonObject ext = new JsonObject();
        ext.addProperty("id", id);
        ext.addProperty("data", data);
        return ext;
    }

    /**
     * An OTP the device made for the user: TOTP (HMAC-SHA256, 8 digits, 30 s steps, this or the
     * previous step) over the ECDH secret of the server's leaf key and the device's OTP key. The
     * device folds its state (rooted 4, debuggable 2, emulator 1) into the secret's last byte, so
     * each state is tried.
     */
    private short otpCheck(String user, String otp) throws Exception {
        KeyPair leaf = otpKey;
        for (Registration r : listFor(user, OTP_AAID)) {
            if (leaf == null || r.otpKey == null) {
                continue;
            }
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(leaf.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(r.otpKey)), true);
            byte[] seed = agreement.generateSecret();
            long step = System.currentTimeMillis() / 30000L;
            for (int state = 0; state < 8; state++) {
                byte[] masked = seed.clone();
                masked[masked.length - 1] ^= (byte) state;
                if (otp.equals(totp(masked, step)) || otp.equals(totp(masked, step - 1))) {
                    return OK;
                }
            }
        }
        return INVALID;
    }

    /** RFC 6238 TOTP value for one time step. */
    static String totp(byte[] secret, long step) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        int offset = hash[hash.length - 1] & 0x0F;
        int binary = ((hash[offset] & 0x7F) << 24) | ((hash[offset + 1] & 0xFF) << 16)
                | ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);
        return String.format("%08d", binary % 100000000);
    }

    /** A self-signed certificate for the OTP leaf key (ECDSA with SHA-256). */
    private static byte[] selfSigned(KeyPair pair, String user) throws Exception {
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        X500Name name = new X500Name("CN=OTP " + user.replace(",", " "));
        long now = System.currentTimeMillis();
        V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
        generator.setSerialNumber(new ASN1Integer(BigInteger.valueOf(now)));
        generator.setIssuer(name);
        generator.setSubject(name);
        generator.setStartDate(new Time(new Date(now - 60000L)));
        generator.setEndDate(new Time(new Date(now + 365L * 24 * 3600 * 1000)));
        generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        generator.setSignature(algorithm);
        TBSCertificate tbs = generator.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(pair.getPrivate());
        signature.update(tbs.getEncoded(ASN1Encoding.DER));
        ASN1EncodableVector certificate = new ASN1EncodableVector();
        certificate.add(tbs);
        certificate.add(algorithm);
        certificate.add(new DERBitString(signature.sign()));
        return new DERSequence(certificate).getEncoded(ASN1Encoding.DER);
    }

    /** Top-level TLV fields of a UAF structure (2-byte little-endian tag and length). */
    static Map<Integer, byte[]> parse(byte[] data) {
        Map<Integer, byte[]> fields = new HashMap<>();
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= 4) {
            int tag = buffer.getShort() & 0xFFFF;
            int length = buffer.getShort() & 0xFFFF;
            byte[] value = new byte[length];
            buffer.get(value);
            fields.putIfAbsent(tag, value);
        }
        return fields;
    }

    static byte[] tlv(int tag, byte[] value) {
        return ByteBuffer.allocate(4 + value.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) tag).putShort((short) value.length).put(value).array();
    }

    static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    static String b64(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    static byte[] unb64(String data) {
        return Base64.getUrlDecoder().decode(data);
    }
}
