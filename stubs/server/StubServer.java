/*
 * Stand-in server (not the bank's): one program on loopback that answers the app's requests.
 * Each part adds its routes in a class of its own beside this one (see Routes.installAll);
 * answers are computed from the requests and the server's own data, never canned.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

public final class StubServer {

    /** One request as a route sees it. */
    public static final class Request {
        public final String method;
        /** "https" or "http", as the server serves. */
        public final String scheme;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, String scheme, String path, Map<String, String> query, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.scheme = scheme;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        /** The parts of a multipart/form-data body, by field name. */
        public Map<String, byte[]> multipart() {
            Map<String, byte[]> parts = new HashMap<>();
            String type = header("Content-Type");
            if (type == null || !type.contains("boundary=")) {
                return parts;
            }
            byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int headersStart = start + delimiter.length + 2;
                int next = indexOf(body, delimiter, headersStart);
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                if (next < 0 || headersEnd < 0 || headersEnd > next) {
                    break;
                }
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                int nameAt = headers.indexOf("name=\"") + 6;
                String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
                byte[] content = new byte[next - 2 - (headersEnd + 4)];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                parts.put(name, content);
                start = next;
            }
            return parts;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        /** Query parameters merged with an application/x-www-form-urlencoded body. */
        public Map<String, String> params() {
            Map<String, String> all = new HashMap<>(query);
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                all.putAll(parseQuery(bodyText()));
            }
            return all;
        }
    }

    /** One answer. */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(String json) {
            return new Response(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Route {
        Response handle(Request request) throws Exception;
    }

    private final HttpServer http;

    private StubServer(HttpServer http) {
        this.http = http;
    }

    /** Starts on 127.0.0.1 (port 0 = any free port) with every part's routes. */
    public static StubServer start(int port) throws IOException {
        return install(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    }

    /** Starts with TLS, presenting the server's own localhost certificate (see identity()). */
    public static StubServer startTls(int port) throws IOException, GeneralSecurityException {
        return startTls(port, identity());
    }

    /** Starts with TLS, presenting the key and certificate of the given key store (password "changeit"). */
    public static StubServer startTls(int port, KeyStore identity) throws IOException, GeneralSecurityException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(identity, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        return install(https);
    }

    private static StubServer install(HttpServer http) {
        http.setExecutor(Executors.newCachedThreadPool());
        StubServer server = new StubServer(http);
        Routes.installAll(server);
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return (http instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + port();
    }

    // ---- the server's data folder and TLS identity ----

    private static final char[] PASSWORD = "changeit".toCharArray();

    /** The server's data folder: system property stubserver.data, else stubs/server/data. */
    public static File dataDir() {
        return new File(System.getProperty("stubserver.data", "stubs/server/data"));
    }

    /**
     * The server's key and localhost certificate, kept in the data folder (tls/standin.p12; the
     * certificate beside it, tls/standin.cer, is the one the app ships for pinning in src/main/assets/certs).
     */
    public static KeyStore identity() throws IOException, GeneralSecurityException {
        return identity("standin", StubServer::makeIdentity);
    }

    /** Makes a key store with one key and its certificate. */
    interface IdentityMaker {
        KeyStore make() throws IOException, GeneralSecurityException;
    }

    /**
     * The key store tls/NAME.p12 of the data folder; made by maker (and its certificate written beside
     * it as tls/NAME.cer) on first use.
     */
    static synchronized KeyStore identity(String name, IdentityMaker maker) throws IOException, GeneralSecurityException {
        File file = new File(dataDir(), "tls/" + name + ".p12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, PASSWORD);
            }
            return store;
        }
        store = maker.make();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, PASSWORD);
        }
        try (OutputStream out = new FileOutputStream(new File(dataDir(), "tls/" + name + ".cer"))) {
            out.write(certificate(store).getEncoded());
        }
        return store;
    }

    /** A fresh RSA key with a self-signed certificate for localhost, 127.0.0.1, upload.example, m.bank.example and m.examplebank.example. */
    public static KeyStore makeIdentity() throws IOException, GeneralSecurityException {
        KeyPair pair = rsaKeys();
        long now = System.currentTimeMillis();
        X509Certificate certificate = selfSigned(pair, "CN=localhost, O=Stand-in Server",
                now - 86_400_000L, now + 20L * 365 * 86_400_000L, new GeneralNames(new GeneralName[]{
                        new GeneralName(GeneralName.dNSName, "localhost"),
                        new GeneralName(GeneralName.iPAddress, "127.0.0.1"),
                        // the upload host the app names (VSS): the test JVM's hosts file maps it to 127.0.0.1
                        new GeneralName(GeneralName.dNSName, "upload.example"),
                        // the mobile-banking host the app names (captcha voice, menu search), mapped the same way
                        new GeneralName(GeneralName.dNSName, "m.bank.example"),
                        // the web-cache host the app names (WebCacheConfig), mapped the same way
                        new GeneralName(GeneralName.dNSName, "m.examplebank.example")}));
        return keyStore(pair, certificate);
    }

    /** A key store (password "changeit") holding the key pair's private key with its certificate. */
    static KeyStore keyStore(KeyPair pair, X509Certificate certificate) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("standin", pair.getPrivate(), PASSWORD, new Certificate[]{certificate});
        return store;
    }

    /** A fresh 2048-bit RSA key pair. */
    static KeyPair rsaKeys() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A certificate for the key pair signed by itself (SHA256withRSA), valid between the two times, for altNames. */
    @SuppressWarnings("deprecation")
    static X509Certificate selfSigned(KeyPair pair, String distinguishedName, long notBefore, long notAfter,
                                      GeneralNames altNames) throws GeneralSecurityException {
        X500Principal name = new X500Principal(distinguishedName);
        X509V3CertificateGenerator cert = new X509V3CertificateGenerator();
        cert.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        cert.setIssuerDN(name);
        cert.setSubjectDN(name);
        cert.setNotBefore(new Date(notBefore));
        cert.setNotAfter(new Date(notAfter));
        cert.setPublicKey(pair.getPublic());
        cert.setSignatureAlgorithm("SHA256withRSA");
        cert.addExtension(Extension.subjectAlternativeName, false, altNames);
        return cert.generate(pair.getPrivate());
    }

    /** Lower-case hex of the bytes. */
    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    /** The certificate of a key store made by makeIdentity / identity. */
    public static X509Certificate certificate(KeyStore identity) throws GeneralSecurityException {
        return (X509Certificate) identity.getCertificate(identity.aliases().nextElement());
    }

    public void stop() {
        http.stop(0);
    }

    /** Serves every request whose path starts with {@code prefix}. */
    public void route(String prefix, Route route) {
        http.createContext(prefix, exchange -> serve(exchange, route));
    }

    private static void serve(HttpExchange exchange, Route route) throws IOException {
        Response response;
        try {
            String rawQuery = exchange.getRequestURI().getRawQuery();
            Request request = new Request(exchange.getRequestMethod(), exchange instanceof HttpsExchange ? "https" : "http",
                    exchange.getRequestURI().getPath(),
                    parseQuery(rawQuery == null ? "" : rawQuery), exchange.getRequestHeaders(),
                    readAll(exchange.getRequestBody()));
            response = route.handle(request);
        } catch (Exception e) {
            response = Response.text(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the server in the foreground: java server.StubServer [port] [tls]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer server = args.length > 1 && "tls".equals(args[1]) ? startTls(port) : start(port);
        System.out.println("stand-in server on " + server.baseUrl());
    }
}
