package dorsano.net;

import java.util.Base64;

/**
 * Base64 with the standard alphabet and '=' padding. The encoded text never holds a line break,
 * since it travels as one element of a "\n"-joined request; decoding skips line breaks and any
 * other character outside the alphabet.
 */
public final class Base64Codec {
  public static String encode(byte[] source) {
    return Base64.getEncoder().encodeToString(source);
  }

  public static byte[] decode(String s) {
    return Base64.getMimeDecoder().decode(s);
  }
}
