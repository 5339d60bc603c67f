/*
 * Wraps the native GIF calls. The constructor copies the current default color table into the
 * instance and starts a native GIF with the size and output path. analyzeFrame, writeFrame and
 * persist pass straight through to static JNI methods, and no native handle is kept.
 */
package co.garlador.garlador;

class GifEncoder {

    /**
     * Color table used by encoders created from now on.
     */
    static volatile GifColorTable defaultColorTable = GifColorTable.DYNAMIC;

    final GifColorTable colorTable;

    GifEncoder(int width, int height, String outPath) {
        this.colorTable = GifEncoder.defaultColorTable;
        JNI.initGif(width, height, outPath, this.colorTable.libValue);
    }

    public void analyzeFrame(byte[] frame) {
        JNI.analyzeGifFrame(frame);
    }

    public void writeFrame(byte[] frame, int delayMs) {
        JNI.writeGifFrame(frame, delayMs);
    }

    public boolean persist() {
        return JNI.persistGif();
    }
}
