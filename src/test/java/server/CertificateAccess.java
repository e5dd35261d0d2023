package server;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

import java.security.cert.X509Certificate;

/** The stand-in's own certificate maker, for tests outside the server package. */
public final class CertificateAccess {
    private CertificateAccess() {
    }

    /** A new key's self-signed certificate for 127.0.0.1 with this subject, valid from a minute ago for a day. */
    public static X509Certificate selfSigned(String distinguishedName) throws Exception {
        long now = System.currentTimeMillis();
        return StubServer.selfSigned(StubServer.rsaKeys(), distinguishedName, now - 60_000, now + 86_400_000L,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
    }
}
