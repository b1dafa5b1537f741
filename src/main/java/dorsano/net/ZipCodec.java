/*
 * Turns a string array into compact text and back. encode joins the strings with newlines as
 * UTF-8, deflates them at level 9 into a single zip entry and Base64-encodes the archive, and
 * decode reverses these steps and splits the text on newlines. A string that itself contains a
 * newline therefore comes back split into more elements.
 */
package dorsano.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ZipCodec {

  private static String separator = "\n";
  private static byte[] separatorBytes;
  static {
    separatorBytes = separator.getBytes();
  }

  public static String encode(String[] requests) {

    byte[] sByte;
    // A lone empty string encodes to an empty string with no zip at all.
    if (requests.length == 1 && requests[0].isEmpty()) {
      return "";
    }

    int allLength = 0;
    for (int i = 0; i < requests.length; i++) {
      if (requests[i] == null) {
        System.out
            .println("** Codec Client side : encode : NULL string in requests, terminating...");
        // Any null element aborts the whole encoding with a null result.
        return null;
      }
      allLength += requests[i].getBytes(StandardCharsets.UTF_8).length;
    }
    // One separator byte goes between neighbours, e.g. {"Sign out", "S1"} needs 8 + 2 + 1 = 11
    // bytes.
    allLength += requests.length - 1;
    sByte = new byte[allLength];
    int base = 0;
    for (int i = 0; i < requests.length - 1; i++) {
      int len = requests[i].getBytes(StandardCharsets.UTF_8).length;
      System.arraycopy((requests[i]).getBytes(StandardCharsets.UTF_8), 0, sByte, base, len);
      base += len;
      System.arraycopy(separatorBytes, 0, sByte, base, 1);
      base++;
    }
    System.arraycopy((requests[requests.length - 1]).getBytes(StandardCharsets.UTF_8), 0, sByte, base, requests[requests.length - 1]
        .getBytes(StandardCharsets.UTF_8).length);

    ByteArrayOutputStream b = new ByteArrayOutputStream();
    ZipOutputStream o = new ZipOutputStream(b);
    int level = 9;
    o.setLevel(level);
    BufferedInputStream i = new BufferedInputStream(new ByteArrayInputStream(sByte));
    ZipEntry entry = new ZipEntry("a");
    try {
      o.putNextEntry(entry);
      int w = 0;
      // The joined bytes are read back with sByte itself as the buffer; the array is replaced by
      // the zipped bytes afterwards.
      while ((w = i.read(sByte, 0, sByte.length)) != -1) {
        o.write(sByte, 0, w);
      }
      i.close();
      o.close();
    } catch (Exception e) {
      System.out.println("Codec : encode : zipping : e = " + e);
    }
    sByte = b.toByteArray();
    String s = Base64Codec.encodeToString(sByte);
    return s;
  }

  /**
   * maxSplit 0 returns the whole text as one element; a negative value splits at every newline and
   * keeps trailing empty strings, and a positive value caps the element count.
   */
  public static String[] decode(String encoded, int maxSplit) {

    byte[] sByte = null;

    try {
      sByte = Base64Codec.decode(encoded);
    } catch (Exception e) {
      System.out.println("Codec : decode : unBase64 : e = " + e);
    }

    ByteArrayInputStream i = new ByteArrayInputStream(sByte);
    ZipInputStream z = new ZipInputStream(new BufferedInputStream(i));
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try {
      z.getNextEntry(); // takes first entry, zip was made with one entry
      int BUFFER = 2048;
      byte data[] = new byte[BUFFER];
      BufferedOutputStream dest = new BufferedOutputStream(b);
      int count;
      while ((count = z.read(data, 0, BUFFER)) != -1) {
        dest.write(data, 0, count);
      }
      dest.flush();
      dest.close();
      z.close();
    } catch (Exception e) {
      // Unzip errors are only printed; whatever was decompressed so far is still decoded and
      // split.
      System.out.println("MainThread : unzipping : e = " + e);
    }
    String decoded = b.toString(StandardCharsets.UTF_8);
    String[] requests = null;
    if (maxSplit == 0) {
      requests = new String[1];
      requests[0] = decoded;
    }
    else {
      requests = decoded.split(separator, maxSplit);
    }
    return requests;
  }
}
