package server;

/** The token stand-in's own OTP computation, for tests outside the server package. */
public final class TokenServerAccess {
    private TokenServerAccess() {
    }

    public static String otp(String fioId, String txnData, long timeMs) throws Exception {
        return TokenRoutes.otp(fioId, txnData, timeMs);
    }

    public static java.util.List<String> received(String path) {
        return TokenRoutes.installed.received.get(path);
    }
}
