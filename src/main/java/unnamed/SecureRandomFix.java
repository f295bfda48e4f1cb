package unnamed;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * Only static members. On API 18 and below it makes the default SecureRandom come from
 * PrngProvider. On API 16 to 18 it also reseeds a generator reached by reflection.
 */
public final class SecureRandomFix {

  private static final byte[] fingerprintBytes;

  public static void applyPrngFix() {
    // Any failure in this block becomes a SecurityException, including a missing class or method,
    // so the fix never skips silently on these versions.
    if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 18) {
      try {
        // Fix for JellyBean
        Class targetClass = Class.forName(decode(ENCODED[49] , 64 , 232));
        Method seedMethod = targetClass.getMethod(decode(ENCODED[246] , -ENCODED[39] , 136), byte[].class);
        // The seed comes from seedBytes(), which mixes times, process ids and build identity.
        seedMethod.invoke(null, seedBytes());
        Class lookupClass = Class.forName(decode(ENCODED[49] , 64 , 232));
        Method queryMethod = lookupClass.getMethod(decode(-ENCODED[38] , -ENCODED[39] , 353), String.class, long.class);
        // The call must report back exactly 1024, the count requested; any other value counts as
        // failure.
        int result = (Integer) queryMethod.invoke(null, decode(51 , ENCODED[23] , ENCODED[23] | 303), 1024);
        if (result != 1024) {
          throw new IOException(decode(ENCODED[80] , ENCODED[59] , ENCODED[19]) + result);
        }
      }
      catch (final Exception e) {
        throw new SecurityException(decode(ENCODED[208] , ENCODED[335] , key - 3), e);
      }

    }
    if (Build.VERSION.SDK_INT <= 18) {
      // getProviders returns null when no provider matches, hence the null check. The insert only
      // happens when PrngProvider is not already first.
      Provider[] providers = Security.getProviders(decode(ENCODED[190] , ENCODED[208] , ENCODED[208] | 80));
      // Install our PRNG provider with the highest priority.
      if (providers == null || providers.length <= 0 || !PrngProvider.class.equals(providers[0].getClass())) {
        Security.insertProviderAt(new PrngProvider(), 1);
      }

      SecureRandom instance = new SecureRandom();
      // The class is compared with equals, not instanceof, so a subclass of PrngProvider would
      // fail this check.
      if (!PrngProvider.class.equals(instance.getProvider().getClass())) {
        throw new SecurityException(decode(ENCODED[13] , ENCODED[13] | 45 , ENCODED[147]) + instance.getProvider().getClass());
      }

      try {
        // Lookup by algorithm name must also resolve to PrngProvider, since passing the
        // default-constructor check alone does not cover this path.
        instance = SecureRandom.getInstance(decode(ENCODED[46] , ENCODED[208] , 314));
      }
      catch (final NoSuchAlgorithmException e) {
        throw new SecurityException(decode(ENCODED[190] - 1 , ENCODED[208] , ENCODED[208] | 11), e);
      }

      if (!PrngProvider.class.equals(instance.getProvider().getClass())) {
        throw new SecurityException(decode(ENCODED[23] , ENCODED[208] , 170) + instance.getProvider().getClass());
      }
    }

  }

  private SecureRandomFix() {
    // prevent class instances
  }


  /**
   * Provider that registers UrandomSpi.
   */
  static class PrngProvider extends Provider {

    public PrngProvider() {
      // The service value is the class name as a string, so UrandomSpi is created reflectively. It
      // must stay public and static and keep a no-argument constructor.
      super(decode(ENCODED[18] , ENCODED[18] , ENCODED[70]), 1.0, decode(ENCODED[3] + 1 , -ENCODED[19] , -ENCODED[19] | 36));
      put(decode(ENCODED[69] , ENCODED[70] - 1 , ENCODED[10]), UrandomSpi.class.getName());

      String propertyName = decode(35 , ENCODED[70] - 1 , ENCODED[71]);
      put(propertyName, decode(ENCODED[70] - 1 , ENCODED[70] - 1 , ENCODED[70] - 1));
    }


  /**
 * Decodes a string from the encoded byte table.
 *
 * @param start Determines the start position in the table (4 + start).
 * @param firstChar Determines the value of the first character (83 - firstChar).
 * @param length Determines the length of the string (8 + length).
 * @return The decoded, interned String.
 */
private static String decode(int start, int firstChar, int length) {
  // Yields 8 + length chars starting at 83 - firstChar, reading from index 4 + start. Each next
  // char is the previous minus the entry.
  int subIndex = 0; //Index incremented for every single char
  int subEnc = 83 - firstChar; //First character
  int localOffset = 4 + start; //Position in the encoded table
  byte[] decodedArray = new byte[8+length]; //Target decoded byte-array

  while (true) {
    decodedArray[subIndex++] = (byte) subEnc; //Assign char on index to decoded array
    if (subIndex == decodedArray.length) { //Check whether length of String is achieved
      return new String(decodedArray, 0).intern(); //Return decoded String
    }
    subEnc = subEnc - ENCODED[localOffset++]; //Calculate character for next index
  }
}


    /**
     * Encoded string table read by decode().
     */
    private static final byte[] ENCODED = { 100, 90, 115, 68, -28, 9, -14, -3, 22, -17, 13, -29, -5, -7, -3, 40, -2, 4, 7, -18, 2, -18, 3, 13, 19, -15, -13, 10, -11, 2, 63, -37, 11, 7, 16, -31, -2, 4, 7, -18, 2, -18, 3, 13, 19, -15, -13, 10, -11, 2, 63, -37, 11, 7, 16, -31, -2, 4, 7, 39, -41, -36, -3, 4, 7, -8, 8, -9, -6, 15, 1, 27, -37, 33, -44, -29, -5, -7, -3, 75, -70, 3, 11, 2, -6, 3, -3, 6, 67, -82, 17, -13, 10, -11, 2, 77, -78, -7, 8, 11, -3, -13, 82, -80, -2, 3, -7, 13, 5, -1, -13, 82, -84, 12, 7, -19, 84, -85, 2, 14, -14, 83, -15, -53, -1, -17, 71, -70, 3, 17, -13, 10, -11, 2 };

    private static int key = 155;

  }



  public static class UrandomSpi extends SecureRandomSpi {

    /**
     * Encoded string table read by decode().
     */
    private static final byte[] ENCODED = { 24, -57, -110, 86, 29, 10, 5, -5, 1, -66, 86, -3, -77, 79, -2, 17, -86, 85, -12, 2, 1, -66, 75, 7, 8, -3, -77, 72, 11, 5, -80, 84, -11, -2, 5, 7, 7, -5, 55, 3, 19, -69, 72, -1, -15, 15, -8, 13, 0, 29, 10, 5, -5, 1, -66, 86, -3, -77, 81, 3, -9, 11, -76, 29, 10, 5, -5, 1, -66, 86, -3, -77, 84, -11, -2, 5, -66, 72, 14, -1, 0, -75 };

    private static final File URANDOM_FILE = new File(decode(ENCODED[48] , ENCODED[48] | 33 , ENCODED[45]));

    private static final Object sLock = new Object();

    /**
     * Input stream for reading from Urandom.
     */
    private static DataInputStream sUrandomIn;

    /**
     * Output stream for writing to Urandom.
     */
    private static OutputStream sUrandomOut;

    /**
     * Whether this engine instance has been seeded. This is needed because each instance needs to
     * seed itself if the client does not explicitly seed it.
     */
    private boolean mSeeded;

    @Override
    protected void engineSetSeed(byte[] bytes) {
      try {
        OutputStream out;
        synchronized (sLock) {
          // The output stream is shared by every instance, and write and flush run outside sLock.
          out = getUrandomOutputStream();
        }
        out.write(bytes);
        out.flush();
      }
      catch (IOException e) {
        // Log and ignore.
        Log.w(SecureRandomFix.class.getSimpleName(), decode(-ENCODED[18] , ENCODED[43] , ENCODED[43] & 38) + URANDOM_FILE);
      }
      finally {
        // Set in finally, so a failed seed write still counts as seeded and engineNextBytes does
        // not retry it.
        mSeeded = true;
      }
    }


    /**
     * Returns the input stream used by all instances for reading from the underlying PRNG. The
     * input stream is opened if necessary.
     */
    private DataInputStream getUrandomInputStream() {
      synchronized (sLock) {
        if (sUrandomIn == null) {
          try {
            // Opened once and shared by every instance. If opening fails the field stays null, so
            // a later call tries again.
            sUrandomIn = new DataInputStream(new FileInputStream(URANDOM_FILE));
          }
          catch (final IOException e) {
            throw new SecurityException(decode(ENCODED[39] , 44 , 38) + URANDOM_FILE + decode(ENCODED[48] , ENCODED[48] | 22 , ENCODED[48]), e);
          }
        }
        return sUrandomIn;
      }
    }

    @Override
    protected void engineNextBytes(byte[] bytes) {
      if (!mSeeded) {
        // An instance that was never seeded writes seedBytes() into the file before its first
        // read.
        engineSetSeed(seedBytes());
      }
      try {
        DataInputStream in;
        synchronized (sLock) {
          in = getUrandomInputStream();
        }
        // Locking the stream itself keeps concurrent readFully calls from interleaving bytes
        // within one request.
        synchronized (in) {
          // Blocks until the array is full. A short stream ends in EOFException, which is reported
          // as a SecurityException. An empty array returns at once.
          in.readFully(bytes);
        }
      }
      catch (IOException e) {
        throw new SecurityException(decode(ENCODED[24] , ENCODED[24] | 50 , 38) + URANDOM_FILE, e);
      }
    }

    @Override
    protected byte[] engineGenerateSeed(int size) {
      // Same source as engineNextBytes; a negative size throws NegativeArraySizeException.
      byte[] result = new byte[size];
      engineNextBytes(result);
      return result;
    }

    /**
     * Returns the output stream used by all instances for writing to the underlying PRNG. The
     * stream is opened if necessary.
     */
    private OutputStream getUrandomOutputStream() throws IOException {
      synchronized (sLock) {
        if (sUrandomOut == null) {
          // A failure to open propagates to engineSetSeed, which only logs it. The field stays
          // null, so the next seed tries again.
          sUrandomOut = new FileOutputStream(URANDOM_FILE);
        }
        return sUrandomOut;
      }
    }


  /**
 * Decodes a string from the encoded byte table.
 *
 * @param length Determines the length of the string (12 + length).
 * @param start Determines the start position in the table (start + 5).
 * @param firstChar Determines the value of the first character (32 + firstChar).
 * @return The decoded, interned String.
 */
private static String decode(int length, int start, int firstChar) {
  // Yields 12 + length chars starting at 32 + firstChar. The offset is bumped before each read, so
  // the first entry read is at start + 5. Each next char is the entry plus the previous minus 2.
  int subIndex = 0; //Index incremented for every single char
  int subEnc = 32 + firstChar; //First character
  int localOffset = 4 + start; //Position in the encoded table, advanced before each read
  byte[] decodedArray = new byte[12+length]; //Target decoded byte-array
  int loopCount = decodedArray.length - 1; //Index of the last char

  while (true) {
    decodedArray[subIndex] = (byte) subEnc; //Assign char on index to decoded array
    localOffset++;
    if (subIndex == loopCount) { //Check whether length of String is achieved
      return new String(decodedArray, 0).intern(); //Return decoded String
    }
    subIndex++; //Increment index on String
    subEnc = ENCODED[localOffset] + subEnc - 2; //Calculate character for next index
  }
}


    private static int key = 195;

  }



  private static byte[] seedBytes() {
    // Layout is 8 bytes of currentTimeMillis, 8 of nanoTime, 4 of pid and 4 of uid, all
    // big-endian, then the fingerprint bytes. For example, a 60-byte fingerprint gives 84 bytes.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      DataOutputStream d = new DataOutputStream(baos);
      d.writeLong(System.currentTimeMillis());
      d.writeLong(System.nanoTime());
      d.writeInt(android.os.Process.myPid());
      d.writeInt(android.os.Process.myUid());
      d.write(fingerprintBytes);
      d.close();
      return baos.toByteArray();
    }
    catch (IOException e) {
      // ByteArrayOutputStream does not fail on write; this catch exists only because
      // DataOutputStream declares IOException.
      throw new SecurityException(decode(40 , ENCODED[335] , 281), e);
    }
  }

  private static String readBuildField() {
    try {
      // The field is read by name so the code still runs where it does not exist; any failure
      // returns null.
      Field f = Build.class.getField(decode(ENCODED[239] + 1 , ENCODED[208] , 321));
      return (String) f.get(null);
    }
    catch (Exception ignored) {
      // field not available on this build
    }
    return null;
  }

  private static byte[] getFingerprintBytes() {
    // Null parts are skipped, and if both are null the result is an empty array.
    StringBuilder sb = new StringBuilder();
    String fp = Build.FINGERPRINT;
    if (fp != null) {
      sb.append(fp);
    }
    String fieldValue = readBuildField();
    if (fieldValue != null) {
      sb.append(fieldValue);
    }
    try {
      return sb.toString().getBytes(decode(-ENCODED[187] , ENCODED[59] , ENCODED[170]));
    }
    catch (UnsupportedEncodingException e) {
      // Fires only if the platform lacks the named charset, and the cause is not attached.
      throw new RuntimeException(decode(-ENCODED[39] , ENCODED[59] , 326));
    }
  }


  /**
 * Decodes a string from the encoded byte table.
 *
 * @param length Determines the length of the string (63 - length).
 * @param firstChar Determines the value of the first character (47 + firstChar).
 * @param start Determines the start position in the table (start + 5).
 * @return The decoded, interned String.
 */
private static String decode(int length, int firstChar, int start) {
  // Yields 63 - length chars starting at 47 + firstChar. The offset is bumped before each read, so
  // the first entry read is at start + 5. Each next char is the previous minus the entry minus 1.
  int subIndex = 0; //Index incremented for every single char
  int subEnc = 47 + firstChar; //First character
  int localOffset = 4 + start; //Position in the encoded table, advanced before each read
  byte[] decodedArray = new byte[63-length]; //Target decoded byte-array

  while (true) {
    decodedArray[subIndex++] = (byte) subEnc; //Assign char on index to decoded array
    if (subIndex == decodedArray.length) { //Check whether length of String is achieved
      return new String(decodedArray, 0).intern(); //Return decoded String
    }
    localOffset++;
    subEnc = subEnc - ENCODED[localOffset] - 1; //Calculate character for next index
  }
}


  /**
   * Encoded string table read by decode().
   */
  private static final byte[] ENCODED = { 89, -42, -119, 93, 8, -19, 86, -52, -19, 1, -19, 2, 12, 18, -16, -14, 9, -12, 1, 68, -2, 8, -67, 0, -3, -9, 5, 0, 67, -67, -24, 88, -88, 4, 2, 0, 6, 70, -49, -35, 2, -8, 12, 4, -2, -14, 55, 25, 0, 13, 24, -12, 10, 6, 15, -32, -3, 3, 6, 38, -79, -2, -6, 83, -66, -22, 20, -9, -4, 10, -2, -11, 6, -26, 8, -20, 7, 10, 1, -18, 14, 0, 67, -79, -8, 7, 10, -4, -14, 81, -80, 8, 69, -67, -24, 4, 14, -15, 82, -83, 12, 3, -4, 67, -71, -13, 2, 1, 76, -45, -30, -6, -8, -4, 87, -49, -3, 3, 6, 12, 25, -19, 1, -19, 2, 12, 18, -16, -14, 9, -12, 1, 62, -38, 10, 6, 15, -32, -3, 3, 6, 16, -14, 9, -28, -21, 13, -1, 0, -28, -9, -4, 6, 0, 67, -85, 4, 78, -84, 13, -1, 0, 67, -48, -34, 10, -10, 26, -1, 6, 43, -49, -3, 3, 6, -19, 1, -19, 2, 12, 18, -16, -14, 9, -12, 1, 62, -58, 1, -16, 42, -38, -6, -2, 18, -14, 10, -3, 60, 5, -50, 10, 6, 15, -32, -3, 3, 6, 36, -8, 8, -67, 0, -3, -9, 5, 0, 67, -67, -24, 88, -88, 4, 2, 0, 6, 70, -49, -35, 2, -8, 12, 4, -2, -14, 55, 25, -4, 10, 56, -52, -16, 14, -3, -6, 2, 54, -59, 6, -18, 4, -3, 0, -12, 74, -75, 9, 8, -16, 69, -67, -3, 2, -8, 12, 4, -2, -14, 67, -61, -10, -1, 13, 54, -33, -20, -20, 10, -14, 16, 33, -48, -8, 8, -5, 4, -28, -9, -4, 6, 0, 67, -85, 4, 78, -72, 1, -10, 8, -14, 16, -20, 14, 68, -84, 13, -1, 0, -54, -2, -18, 70, -71, 2, 16, -14, 9, -12, 1, 10, 6, 15, -32, -3, 3, 6, 13, -14, 8, 7, -12, 0, 13, 24, -12, 23, -70, -10, 10, -13, 10, -6, -6, 6, 70, -79, -2, -6, 83, -84, -3, 4, -1, 0, -4, -3, 14, 0, 16, -14, 9, -28, -14, -4, 13, -4, 4, -8, -4, -4, 6 };

  /**
   * Value used when computing decode arguments.
   */
  private static int key = 147;

  static {
    fingerprintBytes = getFingerprintBytes();
  }

}
