/*
 * X.509 trust manager for the SDK's TLS client. It first asks trust managers whose anchors are the
 * given keystore to accept the server chain. If they refuse, it may retry once with the chain
 * reordered from leaf to root. Otherwise it accepts the chain only when the first certificate
 * itself is an entry in the keystore. Failures of the fallback surface as the first
 * CertificateException.
 */
package unnamed;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class PinningTrustManager implements X509TrustManager {

  /**
   * Steps that decode reads for the TrustManagerFactory algorithm name.
   */
  private static final byte[] DATA = {24, 107, -1, 40, -22, 8, 22};

  private final KeyStore keyStore;
  /**
   * tmf.init(keyStore) makes the keystore's certificates these managers' anchors, in place of the
   * platform's default store.
   */
  private final TrustManager[] systemTrustManagers;

  public PinningTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
    this.keyStore = keyStore;
    int key = DATA[2] + 1;
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(decode(key, key, key).intern());
    tmf.init(keyStore);
    this.systemTrustManagers = tmf.getTrustManagers();
  }

  @Override public X509Certificate[] getAcceptedIssuers() {
    return new X509Certificate[] {};
  }

  @Override public void checkClientTrusted(X509Certificate[] x509Certificates, String authType)
      throws CertificateException {

  }

  @Override public void checkServerTrusted(X509Certificate[] x509Certificates, String authType)
      throws CertificateException {
    // Each manager must accept; the first CertificateException moves on to the fallback.
    try {
      for (TrustManager tm : systemTrustManagers) {
        ((X509TrustManager) tm).checkServerTrusted(x509Certificates, authType);
      }
    } catch (CertificateException e) {
      // Any exception in here, including one from the recursive check, a keystore error or a null
      // root, ends with the first exception e being thrown.
      try {
        X509Certificate[] orderedCertificates = fixChainImpl(x509Certificates);
        // The retry happens only when reordering changed the array and kept the handshake
        // certificate first. Any other chain goes straight to the alias check.
        if (!Arrays.equals(x509Certificates, orderedCertificates)
            && x509Certificates[0].equals(orderedCertificates[0])) {
          // The retried check may itself fall back, reaching the alias check with the reordered
          // array.
          checkServerTrusted(orderedCertificates, authType);
          return;
        }
        // Only the server's own certificate is backed by the handshake, so only it may match the store
        if (x509Certificates.length > 0) {
          // KeyStore.getCertificateAlias returns the alias of an entry equal to this certificate,
          // or null when none matches.
          String certAlias = keyStore.getCertificateAlias(x509Certificates[0]);
          if (certAlias != null) {
            return;
          }
        }
        throw e;
      } catch (Exception ex) {
        throw e;
      }
    }
  }

  /**
   * Finds a root, the first certificate whose issuer is absent or is itself, puts it last, then
   * fills slots downward with a certificate each one issued. Example: [leaf, root, intermediate]
   * becomes [leaf, intermediate, root]. Slots left unfilled stay null. An empty array fails at the
   * first store with ArrayIndexOutOfBoundsException.
   */
  private X509Certificate[] fixChainImpl(X509Certificate[] x509Certificates) {
    // Attempts to build certificate chain
    X509Certificate[] orderedServerCertificates = new X509Certificate[x509Certificates.length];
    List<X509Certificate> chain = Arrays.asList(x509Certificates);
    int i = x509Certificates.length - 1;
    X509Certificate root = null;
    for (X509Certificate subject : chain) {
      X509Certificate issuer = null;
      for (X509Certificate candidate : chain) {
        if (candidate.getSubjectDN().equals(subject.getIssuerDN())) {
          issuer = candidate;
          break;
        }
      }
      if (issuer == null || issuer.equals(subject)) {
        root = subject;
        break;
      }
    }
    orderedServerCertificates[i] = root;
    X509Certificate current = root;
    while (true) {
      X509Certificate next = null;
      for (X509Certificate x509Certificate : chain) {
        if (x509Certificate.getIssuerDN().equals(current.getSubjectDN())
            && !x509Certificate.equals(current)) {
          next = x509Certificate;
          break;
        }
      }
      // Stops when no certificate issued by current remains, or when slot 0 is filled.
      if (next == null || i <= 0) {
        return orderedServerCertificates;
      }
      i--;
      orderedServerCertificates[i] = next;
      current = next;
    }
  }

  // Decodes an obfuscated string from DATA
  private static String decode(int start, int lengthKey, int offset) {
    int position = 0;
    byte[] data = DATA;
    // The name has 4 * lengthKey + 4 characters, starting at 2 * start + 88.
    int length = 4 * lengthKey + 4;
    int value = 2 * start + 88;
    int index = 4 * offset + 4;
    byte[] out = new byte[length];
    while (true) {
      out[position++] = (byte) value;
      if (position == length) {
        return new String(out, 0);
      }
      byte step = data[index];
      index++;
      // Each next character is the previous one plus data[index] minus 13, with index starting at
      // 4 * offset + 4.
      value = value + step - 13;
    }
  }
}
