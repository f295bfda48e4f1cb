/*
 * Converts Retrofit bodies to and from plain Strings. fromBody picks a charset from a default and
 * the body's mime type, then reads the whole stream through fromStream. toBody encodes a String
 * into a StringOutput whose mime type ends with the same charset name. Every charset name,
 * property key and error text is rebuilt at run time by a decode helper from its class's DATA
 * table.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public final class StringConverter implements Converter {

  private static final byte[] DATA = {117, 83, -47, -60, -2, 6, -8, -54, 70, -13, 12, -14, 18, -16, 20, -4,
      4, 0, -13, -24, 12, 45, 7, -8, -7, -67, 79, 2, 6, -83, 69, 2, -1, 13, -10, 2, -68, 84, 2, -1, -8, 6,
      -6, 21, 2, 11, -82, 68, 13, 0, 9, -16, 14, 3, -14, 14, -81, 69, 12, -9, 15, -82, 79, 2, 6, -83, 76, 4,
      2, 9, -86, 73, 8, 9, -86, 85, -4, -78, 73, -6, 14, -9, 9, -6, -68, 68, 10, -10, 19, 1, -82, 80, -8,
      -69, 85, 6, -8, -10, -42, -25};
  private static int dataSeed = 223;

  /**
   * Reads the input line by line and puts the separator after every line, including the last. Line
   * endings in the input are therefore replaced, not kept, and empty input gives "".
   */
  public static String fromStream(Reader reader) throws IOException {
    BufferedReader br = new BufferedReader(reader);
    StringBuilder sb = new StringBuilder();
    String line;
    byte key = DATA[17];
    // The separator is the system property whose name decode produces.
    String LineSeparator = System.getProperty(decode(41, key, key | 0x2c).intern());
    while ((line = br.readLine()) != null) {
      sb.append(line).append(LineSeparator);
    }
    return sb.toString();
  }

  /**
   * The target type is not used, so the result is always a String (or null).
   */
  @Override public Object fromBody(TypedInput body, Type type) throws ConversionException {
    String charset = decode(DATA[12], DATA[33], 53).intern();
    if (body.mimeType() != null) {
      // A charset given in the mime type replaces the decoded default.
      charset = MimeUtil.parseCharset(body.mimeType(), charset);
    }

    String dataAsString = null;
    InputStreamReader is = null;
    try {
      is = new InputStreamReader(body.in(), charset);
      dataAsString = fromStream(is);
    } catch (IOException e) {
      throw new ConversionException(e);
    } finally {
      // Closing the reader also closes body.in(). A failed close is ignored so that it cannot hide
      // the result or the first error.
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          //do nothing
        }
      }
    }

    return dataAsString;
  }

  @Override public TypedOutput toBody(Object o) {
    if (o instanceof String) {
      try {
        // The same decoded name encodes the bytes and labels the mime type, so the two always
        // agree.
        return new StringOutput(((String) o).getBytes(decode(DATA[12], DATA[33], 53).intern()),
            decode(DATA[12], DATA[33], 53).intern());
      } catch (UnsupportedEncodingException e) {
        byte key = DATA[17];
        throw new IllegalArgumentException(decode(key, key | 0x11, 35).intern(), e);
      }
    } else {
      // A null argument fails instanceof, so o.getClass() throws NullPointerException here.
      throw new IllegalArgumentException(decode(dataSeed & 0x31, 39, DATA[17]).intern() + o.getClass());
    }
  }

  // Decodes an obfuscated string from DATA
  private static String decode(int start, int offset, int lengthKey) {
    // The output has 58 - lengthKey bytes. The first byte is start + 67, and each later byte is
    // the one before plus DATA[offset + 4 + i] - 1. A lengthKey of 58 or more fails with an array
    // exception. new String(out, 0) maps each byte to a char from 0 to 255.
    offset += 4;
    int value = start + 67;
    int position = 0;
    byte[] data = DATA;
    int last = 58 - lengthKey;
    byte[] out = new byte[last];
    last--;
    while (true) {
      out[position] = (byte) value;
      if (position == last) {
        return new String(out, 0);
      }
      position++;
      int step = data[offset];
      offset++;
      value = value + step - 1;
    }
  }

  /**
   * Keeps already-encoded bytes. It reports no file name, and its length is the array's length.
   */
  static final class StringOutput implements TypedOutput {

    private static final byte[] DATA = {97, -113, -7, -46, -13, 2, 6, 5, 8, 4, -17, 13, -4, 3, 65, -57, -7,
        6, 3, 53, 29, -65, -3, 9, -15, 1, 16, -13, 57};
    private static int dataSeed = 11;

    private final byte[] stringBytes;
    private final String mimeType;

    StringOutput(byte[] stringBytes, String charset) {
      this.stringBytes = stringBytes;
      int key = DATA[25] - 1;
      this.mimeType = decode(key, key, key).intern() + charset;
    }

    @Override public String fileName() {
      return null;
    }

    @Override public String mimeType() {
      return mimeType;
    }

    @Override public long length() {
      return stringBytes.length;
    }

    @Override public void writeTo(OutputStream out) throws IOException {
      // Writes the whole array in one call and leaves out open.
      out.write(stringBytes);
    }

    // Decodes an obfuscated string from DATA
    private static String decode(int lengthKey, int offset, int start) {
      // Builds 2 * lengthKey + 26 bytes, starting at 2 * start + 97 and reading steps from index 3
      // * offset + 4. Each later byte is the previous byte minus the step plus 2.
      int position = -1;
      int index = 3 * offset + 4;
      int value = 2 * start + 97;
      int last = 2 * lengthKey + 26;
      byte[] data = DATA;
      byte[] out = new byte[last];
      last--;
      while (true) {
        position++;
        out[position] = (byte) value;
        if (position == last) {
          return new String(out, 0);
        }
        int step = data[index];
        index++;
        value = value - step + 2;
      }
    }
  }
}
