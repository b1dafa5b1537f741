/*
 * Checks that a request of six strings, holding empty, Cyrillic and quoted values, comes back
 * unchanged after ZipCodec.encode and then decode.
 */
package dorsano.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class ZipCodecTest {

  @Test
  void requestSurvivesEncodeAndDecodeWhole() {
    String[] request = {"Save Text Content", "", "Привет, мир", "a\"b", "", ""};
    assertArrayEquals(request, ZipCodec.decode(ZipCodec.encode(request), -1));
  }
}
