/*
 * Fluent builder whose setters store name, value and suffix and return this, so calls chain. build
 * joins name and value with a decoded separator, encodes that with URL-safe Base64 without line
 * wraps and puts a decoded prefix in front; buildTail puts a different decoded prefix before
 * suffix.
 */
package unnamed;

import android.util.Base64;

public final class TokenBuilder {

    private String name;
    private String value;
    private String suffix;

    private static final byte[] table = new byte[]{5, -68, 102, -5, 58, 19, 40, 10, 36, -59, 54, 41, 13, 17, -44};
    /**
     * Never reassigned, so seed & 7 and the decode arguments built from it are constants.
     */
    private static int seed = 153;

    public TokenBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public TokenBuilder setValue(String value) {
        this.value = value;
        return this;
    }

    public TokenBuilder setSuffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    public String build() {
        // A field left unset appears as the text "null" through string concatenation.
        String token = name + decode(seed & 7, (seed & 7) - 1, (seed & 7) - 1).intern() + value;
        // getBytes uses the platform default charset before the Base64 step.
        return decode(0, table[0], table[0]).intern() + Base64.encodeToString(token.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
    }

    public String buildTail() {
        // A suffix that was never set also appears as "null".
        return decode(0, 6, 11).intern() + suffix;
    }

    // Decodes a string stored in the encoded table.
    private static String decode(int _shift, int _len, int indexOffset) {
        byte _buffer[] = TokenBuilder.table;
        // Produces _len + 1 chars from 66 - 8 * _shift; the index is advanced before each read, so
        // each next char adds table[15 - indexOffset + k] and subtracts 23.
        int currentValue = 66 - (_shift << 3);
        int counter = 0;
        indexOffset = 14 - indexOffset;
        byte[] out = new byte[_len + 1];
        do {
            out[counter] = (byte) currentValue;
            indexOffset = indexOffset + 1;
            if (counter == out.length - 1)
                break;
            ++counter;
            currentValue = currentValue + _buffer[indexOffset] - 23;
        } while (true);
        return new String(out, 0);
    }
}
