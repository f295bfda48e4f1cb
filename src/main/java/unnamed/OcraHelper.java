package unnamed;

import com.mirovel.mobile.sdk.android.library.model.entity.OcraChallenge;
import com.mirovel.ocra.Ocra;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class OcraHelper {

        private static final byte[] table = new byte[]{126, -55, 25, -52, 11, 24, 35, -1, 22, -5, 27, 30, 6, 1, -4, 3, 5, 14, 45, -28, 21, 17, 25, 7, 9, 19, -1, 8, -13, 26, 21, 12, 17, -29, 41, -46};
        /**
         * With no value from getTime(), the time step is the current millis divided by 300000, a
         * five-minute window. For example, 600000 ms gives step 2.
         */
        public static String generate(String secret, OcraChallenge challenge){
                return challenge.getTime() == null ? generate(secret, challenge.getQuestion(), System.currentTimeMillis() / 300000) :
                        generate(secret, challenge.getQuestion(), challenge.getTime());
        }
        private static String generate(String secret, String question, long ocraTime) {
                // putLong writes big-endian, so step 2 becomes "0000000000000002", 16 hex chars.
                String hexString = OcraHelper.toHex(ByteBuffer.allocate(8).putLong(ocraTime).array());
                // secret is passed as uppercase hex of its bytes in the decoded charset. Empty
                // strings are passed for the inputs left unused.
                return Ocra.generateOCRA(decode(table[13] - 1, table[13], table[13]).intern(),
                        OcraHelper.toHex(secret.getBytes(Charset.forName(decode(table[13], table[13] - 1, table[13] - 1).intern()))),
                        "", question, "", "", hexString);
        }

        /**
         * The capacity is only an initial size, since each byte adds two chars. append(0) adds the
         * digit "0" before a one-digit value.
         */
        private static String toHex(byte[] bytes) {
                StringBuilder stringBuilder = new StringBuilder(bytes.length);
                for (byte b : bytes) {
                        String s = Integer.toHexString(0xFF & b);
                        if (s.length() < 2) {
                                stringBuilder.append(0);
                        }
                        stringBuilder.append(s.toUpperCase());
                }
                return stringBuilder.toString();
        }

        // Decodes a string stored in the encoded table.
        private static String decode(int _len, int indexOffset, int _shift) {
                byte _buffer[] = OcraHelper.table;
                int currentValue = 85;
                currentValue -= _shift * 6;
                int counter = 0;
                indexOffset = 4 * indexOffset + 4;
                byte[] out = new byte[29 - _len * 24];
                do {
                        out[counter++] = (byte) currentValue;
                        if (counter == out.length)
                                break;
                        currentValue = currentValue - _buffer[indexOffset++] + 10;
                } while (true);
                return new String(out, 0);
        }
}
