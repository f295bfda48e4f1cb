/*
 * Checks Ocra.generateOCRA against the RFC 6287 appendix C test vectors: the arguments are suite,
 * key, counter, question, PIN hash, session and timestamp. Each call fills only the inputs its
 * suite names and passes empty strings for the rest.
 */
package com.mirovel.ocra;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import org.junit.Test;

/**
 * Test vectors of RFC 6287, appendix C. A numeric question goes in as its value in hex.
 */
public class OcraTest {

  private static final String KEY20 = "3132333435363738393031323334353637383930";
  /**
   * 40 hex digits plus 24 make 32 bytes, the key size used with the SHA-256 suites; KEY64 is 3 ×
   * 40 + 8 = 128 digits, or 64 bytes, for SHA-512.
   */
  private static final String KEY32 = KEY20 + "313233343536373839303132";
  private static final String KEY64 = KEY20 + KEY20 + KEY20 + "31323334";
  private static final String PIN_1234_SHA1 = "7110eda4d09e062aa5e4a390b0a572ac0d2c0220";

  /**
   * A decimal question becomes uppercase hex with no padding, for example "12345678" gives
   * "BC614E", "99999999" gives "5F5E0FF" and "00000000" gives "0".
   */
  private static String question(String decimal) {
    return new BigInteger(decimal).toString(16).toUpperCase();
  }

  @Test
  public void oneWayChallengeResponse() {
    assertEquals("237653", Ocra.generateOCRA("OCRA-1:HOTP-SHA1-6:QN08", KEY20, "", question("00000000"), "", "", ""));
    assertEquals("294470", Ocra.generateOCRA("OCRA-1:HOTP-SHA1-6:QN08", KEY20, "", question("99999999"), "", "", ""));
    assertEquals("86775851", Ocra.generateOCRA("OCRA-1:HOTP-SHA256-8:C-QN08-PSHA1", KEY32, "1",
        question("12345678"), PIN_1234_SHA1, "", ""));
    assertEquals("01501458", Ocra.generateOCRA("OCRA-1:HOTP-SHA256-8:QN08-PSHA1", KEY32, "",
        question("11111111"), PIN_1234_SHA1, "", ""));
    assertEquals("55907591", Ocra.generateOCRA("OCRA-1:HOTP-SHA512-8:QN08-T1M", KEY64, "",
        question("11111111"), "", "", "132d0b6"));
  }
}
