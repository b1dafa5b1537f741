package dorsano.net;

import java.util.Arrays;
import java.util.Base64;

/**
 * Base64 with the standard alphabet and '=' padding. The encoded text never holds a line break,
 * since it travels as one element of a "\n"-joined request; decoding skips line breaks and any
 * other character outside the alphabet.
 */
public final class Base64Codec {
  private static final String ALPHABET =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  public static String encode(byte[] source) {
    return Base64.getEncoder().encodeToString(source);
  }

  public static String encodeToString(byte[] source) {
    return encode(source);
  }

  public static byte[] decode(String s) {
    return Base64.getMimeDecoder().decode(s);
  }

  /**
   * Table for Base64OutputStream, indexed by (byte & 0x7f): 0..63 for the alphabet, -1 for '=',
   * -5 for white space and -9 for anything else. The options do not change it.
   */
  static byte[] getDecodeTable(int options) {
    byte[] table = new byte[128];
    Arrays.fill(table, (byte) -9);
    table[' '] = table['\t'] = table['\n'] = table['\r'] = -5;
    table['='] = -1;
    for (int i = 0; i < ALPHABET.length(); i++) table[ALPHABET.charAt(i)] = (byte) i;
    return table;
  }

  /**
   * Encodes the first numSigBytes (1..3) bytes of src into the 4 bytes of dest4, padded with '='.
   */
  static byte[] encodeBlock(byte[] dest4, byte[] src, int numSigBytes, int options) {
    System.arraycopy(Base64.getEncoder().encode(Arrays.copyOf(src, numSigBytes)), 0, dest4, 0, 4);
    return dest4;
  }

  /**
   * Decodes the 4 characters at srcOff into dest at destOff and returns the number of bytes
   * written.
   */
  static int decodeBlock(byte[] src, int srcOff, byte[] dest, int destOff, int options) {
    byte[] decoded = Base64.getDecoder().decode(Arrays.copyOfRange(src, srcOff, srcOff + 4));
    System.arraycopy(decoded, 0, dest, destOff, decoded.length);
    return decoded.length;
  }
}
