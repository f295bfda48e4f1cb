package com.mirovel.ocra;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OCRA, the OATH challenge-response algorithm of RFC 6287. Every input but the suite is hex
 * text; a numeric question is passed as its value in hex. Inputs the suite does not name are not
 * read.
 */
public final class Ocra {

    private Ocra() {
    }

    /**
     * The suite has the form OCRA-1:HOTP-SHAx-t:DataInput, where DataInput is [C-]QFxx[-PH][-Snnn][-TG].
     * The message is the suite, a zero byte, then each named input in that order: the counter in 8
     * bytes, the question padded on the right to 128 bytes, the PIN hash in its digest size, the
     * session information in nnn bytes (64 when not given) and the time step in 8 bytes, each of
     * these but the question padded on the left with zeros.
     */
    public static String generateOCRA(String ocraSuite, String key, String counter, String question,
            String password, String sessionInformation, String timeStamp) {
        String[] suite = ocraSuite.split(":");
        String[] function = suite[1].split("-");
        String algorithm = "Hmac" + function[1].toUpperCase();
        int digits = Integer.parseInt(function[2]);

        ByteArrayOutputStream message = new ByteArrayOutputStream();
        byte[] suiteBytes = ocraSuite.getBytes(StandardCharsets.US_ASCII);
        message.write(suiteBytes, 0, suiteBytes.length);
        message.write(0);
        for (String input : suite[2].split("-")) {
            char type = Character.toUpperCase(input.charAt(0));
            if (type == 'C') {
                write(message, padLeft(counter, 8));
            } else if (type == 'Q') {
                write(message, padRight(question, 128));
            } else if (type == 'P') {
                write(message, padLeft(password, digestLength(input.substring(1))));
            } else if (type == 'S') {
                write(message, padLeft(sessionInformation, input.length() > 1 ? Integer.parseInt(input.substring(1)) : 64));
            } else if (type == 'T') {
                write(message, padLeft(timeStamp, 8));
            }
        }

        byte[] hash;
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(fromHex(key), "RAW"));
            hash = mac.doFinal(message.toByteArray());
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(ocraSuite, e);
        }
        if (digits == 0) {
            return toHex(hash);
        }

        // Dynamic truncation, as in HOTP (RFC 4226).
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        StringBuilder result = new StringBuilder(Integer.toString(binary % (int) Math.pow(10, digits)));
        while (result.length() < digits) {
            result.insert(0, '0');
        }
        return result.toString();
    }

    private static int digestLength(String hash) {
        switch (hash.toUpperCase()) {
            case "SHA256":
                return 32;
            case "SHA512":
                return 64;
            default:
                return 20;
        }
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    private static byte[] padLeft(String hex, int length) {
        StringBuilder padded = new StringBuilder(hex);
        while (padded.length() < 2 * length) {
            padded.insert(0, '0');
        }
        return fromHex(padded.toString());
    }

    private static byte[] padRight(String hex, int length) {
        StringBuilder padded = new StringBuilder(hex);
        while (padded.length() < 2 * length) {
            padded.append('0');
        }
        return fromHex(padded.toString());
    }

    private static byte[] fromHex(String hex) {
        byte[] out = new byte[(hex.length() + 1) / 2];
        int start = hex.length() % 2;
        if (start == 1) {
            out[0] = (byte) Character.digit(hex.charAt(0), 16);
        }
        for (int i = start; i < hex.length(); i += 2) {
            out[(i + 1) / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return out;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02X", b & 0xff));
        }
        return out.toString();
    }
}
