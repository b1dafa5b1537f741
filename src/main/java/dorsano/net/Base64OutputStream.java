package dorsano.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Base64OutputStream extends FilterOutputStream {

  private boolean encode;
  private int position;
  private byte[] buffer;
  private int blockSize;
  private int lineBytes;
  private boolean breakLines;
  private byte[] encodedBuffer;
  private boolean pending;
  private int options; // Passed on to the codec
  private byte[] decodeTable;

  public Base64OutputStream(OutputStream out, int options) {
    super(out);
    this.breakLines = (options & 8) != 0;
    this.encode = (options & 1) != 0;
    this.blockSize = encode ? 3 : 4;
    this.buffer = new byte[blockSize];
    this.position = 0;
    this.lineBytes = 0;
    this.pending = false;
    this.encodedBuffer = new byte[4]; // Holds one converted block
    this.options = options;
    this.decodeTable = Base64Codec.getDecodeTable(options);
  }

  @Override
  public final void write(int theByte) throws IOException {
    // Encode?
    if (encode) {
      buffer[position++] = (byte) theByte;
      if (position >= blockSize) {
        out.write(Base64Codec.encodeBlock(encodedBuffer,
            buffer, blockSize, options));
        lineBytes += 4;
        if (breakLines && lineBytes >= 76) {
          out.write('\n');
          lineBytes = 0;
        }
        position = 0;
      } // end if: enough to output

    }
    // Else, Decoding
    else {
      // Meaningful Base64 character?
      if (decodeTable[theByte & 0x7f] > -5) {
        buffer[position++] = (byte) theByte;
        if (position >= blockSize) {
          int len = Base64Codec.decodeBlock(
              buffer, 0, encodedBuffer, 0, options);
          out.write(encodedBuffer, 0, len);
          position = 0;
        } // end if: enough to output

      } // end if: meaningful base64 character
      else if (decodeTable[theByte & 0x7f] != -5) {
        throw new IOException("Invalid character in Base64 data.");
      } // end else: white space, skip it

    } // end else: decoding
  }

  /**
   * Writes bytes of data through this stream, one at a time.
   *
   * @param theBytes
   *            array from which to read bytes
   * @param off
   *            offset for array
   * @param len
   *            number of bytes to write from the array
   */
  @Override
  public final void write(byte[] theBytes, int off, int len) throws IOException {
    for (int i = 0; i < len; i++)
      write(theBytes[off + i]);
  } // end write

  /**
   * Writes any pending bytes and closes the stream.
   */
  public final void close() {
    // 1. Ensure that pending characters are written

    try {

      if (position > 0) {
        if (encode) {
          out.write(Base64Codec.encodeBlock(encodedBuffer,
              buffer, position, options));
          position = 0;
        } // end if: encoding
        else
          throw new IOException("Base64 input not properly padded.");
      } // end if: buffer partially full

      // 2. Actually close the stream
      // Base class both flushes and closes.
      super.close();

      buffer = null;
      out = null;

    } // end try
    catch (IOException e) {
      // Passed on unchecked, as close() declares no exception
      throw sneakyThrow(e);
    } // end catch
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
