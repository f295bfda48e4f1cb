/*
 * Checks that PinningTrustManager accepts a server chain only when it leads to a root held in the
 * given KeyStore. Each test run builds a fresh RSA root, an intermediate signed by the root and a
 * leaf signed by the intermediate. Only the root goes into the store. The chain is then offered as
 * leaf first and as intermediate first, and a self-signed certificate that is not in the store
 * must be refused.
 */
package unnamed;

import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.Test;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

public class TrustTest {

  private static KeyPair keyPair() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    return generator.generateKeyPair();
  }

  private static X509Certificate certificate(String subject, KeyPair subjectKey, String issuer, PrivateKey issuerKey,
      boolean ca) throws Exception {
    // The serial comes from System.nanoTime() so that certificates made in one run differ.
    // Validity runs from 86400000 ms, one day, before now to one day after.
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(System.nanoTime()),
        new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L),
        new X500Name(subject), subjectKey.getPublic());
    // The basic constraints extension is marked critical, and its ca flag is true only for the
    // root and the intermediate.
    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
    return new JcaX509CertificateConverter().getCertificate(
        builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
  }

  @Test
  public void aChainToTheStoredRootIsAcceptedInEitherOrderAndAStrangerIsRefused() throws Exception {
    KeyPair rootKey = keyPair();
    KeyPair intermediateKey = keyPair();
    KeyPair leafKey = keyPair();
    X509Certificate root = certificate("CN=root", rootKey, "CN=root", rootKey.getPrivate(), true);
    X509Certificate intermediate = certificate("CN=intermediate", intermediateKey, "CN=root", rootKey.getPrivate(), true);
    X509Certificate leaf = certificate("CN=leaf", leafKey, "CN=intermediate", intermediateKey.getPrivate(), false);
    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    // A KeyStore must be loaded before entries can be set; load(null, null) starts it empty.
    keyStore.load(null, null);
    keyStore.setCertificateEntry("root", root);

    // The intermediate is not in the store, so the manager has to take it from the chain itself to
    // reach the stored root.
    new PinningTrustManager(keyStore).checkServerTrusted(new X509Certificate[] {leaf, intermediate}, "RSA");
    // The same chain, reversed, must still pass, so the check cannot rely on the leaf being at
    // index 0.
    new PinningTrustManager(keyStore).checkServerTrusted(new X509Certificate[] {intermediate, leaf}, "RSA");

    KeyPair strangerKey = keyPair();
    // The stranger is self-signed and absent from the store, so checkServerTrusted has to throw
    // CertificateException.
    X509Certificate stranger = certificate("CN=stranger", strangerKey, "CN=stranger", strangerKey.getPrivate(), false);
    try {
      new PinningTrustManager(keyStore).checkServerTrusted(new X509Certificate[] {stranger}, "RSA");
      fail();
    } catch (CertificateException expected) {
    }
  }
}
