package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Does in Java what the library uses libgarlador for, when it can't be loaded: GIF encoding with
 * the colour table modes, frame files, and OpenGL read-back with its sizes.
 */
class FallbackNativeBridge extends NativeBridge {

  /**
   * How long a capture waits for the render thread to read a frame back.
   */
  private static final long READ_TIMEOUT_MILLIS = 500;

  private OutputStream gif;
  private int gifWidth;
  private int gifHeight;
  private int colorTable;
  private boolean gifStarted;
  /**
   * Pixel counts per colour with 5 bits per channel, from the frames analysed so far.
   */
  private final int[] colorCounts = new int[1 << 15];
  private int[] globalPalette;

  private final Object frameLock = new Object();
  private volatile boolean captureRequested;
  private byte[] frame;
  private int frameWidth;
  private int frameHeight;

  @Override
  void initGif(int width, int height, String path, int colorTable) {
    this.gifWidth = width;
    this.gifHeight = height;
    this.colorTable = colorTable;
    this.gifStarted = false;
    Arrays.fill(colorCounts, 0);
    try {
      gif = new BufferedOutputStream(new FileOutputStream(path));
    } catch (IOException e) {
      GarladorLog.exception(e);
      gif = null;
    }
  }

  @Override
  void analyzeGifFrame(byte[] frame) {
    // Only adds to the counts. The global palette is built from them when the first frame is
    // written.
    countColors(frame, colorCounts);
  }

  @Override
  void writeGifFrame(byte[] frame, int delayMs) {
    if (gif == null) {
      return;
    }
    try {
      boolean dynamic = colorTable == GifColorTable.DYNAMIC.libValue;
      // The header is written with the first frame, so the global palette covers every frame
      // analysed before it.
      if (!gifStarted) {
        writeHeader(dynamic);
        gifStarted = true;
      }
      // In dynamic mode each frame gets a palette of its own colours only.
      int[] palette = dynamic ? paletteOf(countColors(frame, new int[1 << 15])) : globalPalette;
      // Graphic control extension: the delay, in hundredths of a second
      gif.write(new byte[]{0x21, (byte) 0xF9, 4, 0});
      // The delay is in hundredths of a second: 250 ms gives 25, and 95 ms gives 9 because the
      // remainder is dropped.
      writeShort(delayMs / 10);
      // No transparent colour index, then the block terminator.
      gif.write(new byte[]{0, 0});
      // Image descriptor, with a local colour table in dynamic mode
      gif.write(0x2C);
      writeShort(0);
      writeShort(0);
      writeShort(gifWidth);
      writeShort(gifHeight);
      // 0x87 sets the local colour table flag with a size of 2^(7+1) = 256 entries.
      gif.write(dynamic ? 0x87 : 0);
      if (dynamic) {
        writePalette(palette);
      }
      writeImageData(gif, indicesOf(frame, palette));
    } catch (IOException e) {
      // After a write error the file is closed and later frames are skipped, so persistGif returns
      // false.
      GarladorLog.exception(e);
      HandlerThreads.closeQuietly(gif);
      gif = null;
    }
  }

  @Override
  boolean persistGif() {
    if (gif == null) {
      return false;
    }
    try {
      // 0x3B is the GIF trailer.
      gif.write(0x3B);
      gif.close();
      // Returns false when no frame was ever written, because then the file has no header.
      return gifStarted;
    } catch (IOException e) {
      GarladorLog.exception(e);
      return false;
    } finally {
      // gif is cleared even on failure, so a second persistGif returns false.
      gif = null;
    }
  }

  private void writeHeader(boolean dynamic) throws IOException {
    gif.write("GIF89a".getBytes(StandardCharsets.US_ASCII));
    writeShort(gifWidth);
    writeShort(gifHeight);
    if (dynamic) {
      // No global colour table; each frame brings its own
      gif.write(new byte[]{0x70, 0, 0});
    } else {
      globalPalette = colorTable == GifColorTable.FIXED.libValue ? fixedPalette() : paletteOf(colorCounts);
      // 0xF7 means a global colour table of 256 entries follows.
      gif.write(new byte[]{(byte) 0xF7, 0, 0});
      writePalette(globalPalette);
    }
    // Application extension: loop forever
    gif.write(new byte[]{0x21, (byte) 0xFF, 11});
    gif.write("NETSCAPE2.0".getBytes(StandardCharsets.US_ASCII));
    // A sub-block of 3 bytes: id 1, loop count 0 (repeat forever), then the terminator.
    gif.write(new byte[]{3, 1, 0, 0, 0});
  }

  private void writeShort(int value) throws IOException {
    // Little-endian, for example 300 is written as 0x2C then 0x01.
    gif.write(value & 0xFF);
    gif.write((value >> 8) & 0xFF);
  }

  private void writePalette(int[] palette) throws IOException {
    for (int color : palette) {
      gif.write(color >> 16);
      gif.write((color >> 8) & 0xFF);
      gif.write(color & 0xFF);
    }
  }

  /**
   * The colour of an RGBA pixel with 5 bits per channel.
   */
  private static int colorKey(byte[] frame, int offset) {
    // Alpha is ignored. For example R=0xFF, G=0x80, B=0x08 gives 0x7C00 | 0x200 | 0x1 = 0x7E01.
    return ((frame[offset] & 0xF8) << 7) | ((frame[offset + 1] & 0xF8) << 2) | ((frame[offset + 2] & 0xF8) >> 3);
  }

  private static int[] countColors(byte[] frame, int[] counts) {
    // Trailing bytes that don't make a whole 4-byte pixel are not counted.
    for (int offset = 0; offset + 3 < frame.length; offset += 4) {
      counts[colorKey(frame, offset)]++;
    }
    return counts;
  }

  /**
   * 6 levels of red, 7 of green and 6 of blue, padded with black to 256 colours.
   */
  private static int[] fixedPalette() {
    // 6 * 7 * 6 = 252 colours, so the last 4 entries stay black. Red levels are 0, 51, ..., 255,
    // and green levels are 0, 42, 85, ..., 255.
    int[] palette = new int[256];
    int index = 0;
    for (int r = 0; r < 6; r++) {
      for (int g = 0; g < 7; g++) {
        for (int b = 0; b < 6; b++) {
          palette[index++] = (r * 255 / 5) << 16 | (g * 255 / 6) << 8 | (b * 255 / 5);
        }
      }
    }
    return palette;
  }

  /**
   * The 256 most used colours, padded with black.
   */
  private static int[] paletteOf(int[] counts) {
    long[] used = new long[counts.length];
    int n = 0;
    for (int key = 0; key < counts.length; key++) {
      if (counts[key] > 0) {
        // The count goes in the high bits and the key in the low 15, so sorting orders by count
        // and breaks ties by key.
        used[n++] = ((long) counts[key] << 15) | key;
      }
    }
    Arrays.sort(used, 0, n);
    int[] palette = new int[256];
    for (int i = 0; i < palette.length && i < n; i++) {
      // Most used colour first. With fewer than 256 colours, the rest stay 0 (black).
      palette[i] = expand((int) (used[n - 1 - i] & 0x7FFF));
    }
    return palette;
  }

  private static int expand(int key) {
    int r = (key >> 10) & 31;
    int g = (key >> 5) & 31;
    int b = key & 31;
    // Widens 5 bits to 8 by repeating the top bits: 31 becomes 255, and 16 becomes 128 | 4 = 132.
    return (r << 3 | r >> 2) << 16 | (g << 3 | g >> 2) << 8 | (b << 3 | b >> 2);
  }

  /**
   * Each pixel as the index of the nearest palette colour.
   */
  private byte[] indicesOf(byte[] frame, int[] palette) {
    // The frame must hold at least gifWidth * gifHeight * 4 bytes.
    byte[] indices = new byte[gifWidth * gifHeight];
    // Caches the nearest index per 5-bit colour, so each distinct colour is searched against the
    // 256 entries only once per frame.
    int[] nearest = new int[1 << 15];
    Arrays.fill(nearest, -1);
    for (int i = 0; i < indices.length; i++) {
      int key = colorKey(frame, i * 4);
      if (nearest[key] < 0) {
        int color = expand(key);
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int p = 0; p < palette.length; p++) {
          int dr = (palette[p] >> 16) - (color >> 16);
          int dg = ((palette[p] >> 8) & 0xFF) - ((color >> 8) & 0xFF);
          int db = (palette[p] & 0xFF) - (color & 0xFF);
          int distance = dr * dr + dg * dg + db * db;
          // On a tie the lower index wins, so duplicate black padding is never chosen over the
          // first black entry.
          if (distance < bestDistance) {
            best = p;
            bestDistance = distance;
          }
        }
        nearest[key] = best;
      }
      indices[i] = (byte) nearest[key];
    }
    return indices;
  }

  /**
   * LZW-compresses 8-bit colour indices into GIF image data.
   */
  private static void writeImageData(OutputStream out, byte[] indices) throws IOException {
    // A minimum code size of 8 puts CLEAR at 256 and END at 257.
    out.write(8);
    LzwCodes codes = new LzwCodes(out);
    // 8192 slots for at most 4096 - 258 entries keep the open-addressing table less than half
    // full.
    int[] keys = new int[1 << 13];
    int[] values = new int[1 << 13];
    Arrays.fill(keys, -1);
    codes.output(LzwCodes.CLEAR);
    // indices must not be empty. A zero width or height fails here.
    int prefix = indices[0] & 0xFF;
    for (int i = 1; i < indices.length; i++) {
      int pixel = indices[i] & 0xFF;
      int key = prefix << 8 | pixel;
      // Multiplicative hashing: the top 13 bits of the 32-bit product index the 8192 slots.
      int slot = (key * 0x9E3779B1) >>> 19;
      // Linear probing, wrapping at the end of the table through the mask.
      while (keys[slot] != -1 && keys[slot] != key) {
        slot = (slot + 1) & (keys.length - 1);
      }
      if (keys[slot] == key) {
        prefix = values[slot];
        continue;
      }
      codes.output(prefix);
      // GIF codes are at most 12 bits, so 4096 codes at most.
      if (codes.nextCode < 4096) {
        keys[slot] = key;
        values[slot] = codes.nextCode++;
      } else {
        // The table is full: start over
        codes.output(LzwCodes.CLEAR);
        Arrays.fill(keys, -1);
        // After CLEAR, decoders return to 9-bit codes and the first free code after END.
        codes.codeSize = 9;
        codes.nextCode = LzwCodes.END + 1;
      }
      prefix = pixel;
    }
    codes.output(prefix);
    codes.output(LzwCodes.END);
    codes.finish();
  }

  /**
   * Packs variable-width codes into GIF data sub-blocks. The code width grows once the table has
   * outgrown it, as GIF decoders expect.
   */
  private static class LzwCodes {
    static final int CLEAR = 256;
    static final int END = 257;

    private final OutputStream out;
    /**
     * GIF data sub-blocks hold at most 255 bytes, each preceded by its length.
     */
    private final byte[] block = new byte[255];
    private int blockSize;
    private int bits;
    private int bitCount;
    int codeSize = 9;
    int nextCode = END + 1;

    LzwCodes(OutputStream out) {
      this.out = out;
    }

    void output(int code) throws IOException {
      // Codes are packed least significant bit first, as GIF requires.
      bits |= code << bitCount;
      bitCount += codeSize;
      while (bitCount >= 8) {
        addByte(bits);
        bits >>>= 8;
        bitCount -= 8;
      }
      // The width grows once nextCode no longer fits. For example, nextCode 512 at 9 bits moves to
      // 10 bits.
      if (nextCode > (1 << codeSize) - 1 && codeSize < 12) {
        codeSize++;
      }
    }

    private void addByte(int value) throws IOException {
      block[blockSize++] = (byte) value;
      if (blockSize == block.length) {
        flushBlock();
      }
    }

    private void flushBlock() throws IOException {
      if (blockSize > 0) {
        out.write(blockSize);
        out.write(block, 0, blockSize);
        blockSize = 0;
      }
    }

    void finish() throws IOException {
      if (bitCount > 0) {
        addByte(bits);
      }
      flushBlock();
      // A zero-length sub-block ends the image data.
      out.write(0);
    }
  }

  /**
   * Writes RGBA pixels, bottom row first when flip is set, as a PNG frame file.
   */
  @Override
  boolean saveFrameFlip(byte[] frame, String path, int width, boolean flip) {
    // The height follows from the byte count: a 40-pixel-wide frame of 4800 bytes is 4800 / 4 / 40
    // = 30 rows.
    int height = frame.length / 4 / width;
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(frame));
    if (flip) {
      Matrix matrix = new Matrix();
      // A vertical mirror, for OpenGL read-back, which gives the bottom row first.
      matrix.setScale(1, -1);
      Bitmap flipped = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
      bitmap.recycle();
      bitmap = flipped;
    }
    boolean saved = ServiceLocator.getInstance().getFrameDecoder().saveBitmap(bitmap, new File(path));
    bitmap.recycle();
    return saved;
  }

  /**
   * Frames are read back at the size they are rendered at.
   */
  @Override
  void initCapture(double scale, String glesVersion) {
    resetCaptureBuffers();
  }

  @Override
  void signalCapture() {
    captureRequested = true;
  }

  /**
   * Runs on the render thread after each rendered frame; reads the frame back when a capture
   * asked for one.
   */
  @Override
  void completeRender() {
    // captureRequested is volatile: it is set on the capturing thread and read here on the render
    // thread.
    if (!captureRequested) {
      return;
    }
    captureRequested = false;
    int[] viewport = new int[4];
    GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
    // The viewport's width times height times 4 bytes of RGBA.
    ByteBuffer pixels = ByteBuffer.allocateDirect(viewport[2] * viewport[3] * 4);
    GLES20.glReadPixels(0, 0, viewport[2], viewport[3], GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
    byte[] read = new byte[pixels.capacity()];
    pixels.get(read);
    synchronized (frameLock) {
      // A new frame replaces any frame not yet read.
      frame = read;
      frameWidth = viewport[2];
      frameHeight = viewport[3];
      frameLock.notifyAll();
    }
  }

  @Override
  int[] getSize() {
    synchronized (frameLock) {
      return new int[]{frameWidth, frameHeight};
    }
  }

  /**
   * Waits for the frame read back after the last request and copies it into the buffer; null when
   * none comes in time or its size doesn't match.
   */
  @Override
  byte[] readFrame(byte[] buffer) {
    synchronized (frameLock) {
      try {
        // Waits only once. A timeout or an early wakeup with no frame returns null.
        if (frame == null) {
          frameLock.wait(READ_TIMEOUT_MILLIS);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      // A size mismatch, for example after the viewport changed, also returns null.
      if (frame == null || frame.length != buffer.length) {
        return null;
      }
      System.arraycopy(frame, 0, buffer, 0, buffer.length);
      // The frame is consumed, so the next read waits for a new one.
      frame = null;
      return buffer;
    }
  }

  @Override
  void resetCaptureBuffers() {
    synchronized (frameLock) {
      frame = null;
    }
  }

  @Override
  void releaseCapture() {
    captureRequested = false;
    resetCaptureBuffers();
  }

  /**
   * The read-back needs nothing set up on the render thread.
   */
  @Override
  void initRenderThread() {
  }

  /**
   * There is no native logging to switch.
   */
  @Override
  void setDebug(boolean debug) {
  }
}
