package co.garlador.garlador;

class GifEncoder {

    /**
     * Color table used by encoders created from now on.
     */
    static volatile GifColorTable defaultColorTable = GifColorTable.DYNAMIC;

    final GifColorTable colorTable;

    GifEncoder(int width, int height, String outPath) {
        // Captures the table once so the native setup and the colorTable field always agree.
        this.colorTable = GifEncoder.defaultColorTable;
        JNI.ace(width, height, outPath, this.colorTable.libValue);
    }

    public void addFrame(byte[] frame) {
        JNI.ace(frame);
    }

    public void setFrameData(byte[] frame, int color_table_type) {
        JNI.ace(frame, color_table_type);
    }

    public boolean persist() {
        return JNI.ace();
    }
}
