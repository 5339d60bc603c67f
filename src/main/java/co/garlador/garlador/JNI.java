package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.Nullable;

/**
 * Static facade over the native capture and GIF code; every call goes through impl, which the
 * static initializer picks once when the class loads.
 */
class JNI {
    private static NativeBridge impl;
    
    static {
        // loadLibrary failing throws UnsatisfiedLinkError, an Error rather than an Exception, so
        // both catch blocks are needed to always leave impl non-null.
        try {
            System.loadLibrary("garlador");
            impl = new NativeBridge();
        }
        // Without the native library, calls go to the fallback bridge
        catch (Error error) {
            impl = new FallbackNativeBridge();
            GarladorLog.logException(error);
        }
        catch (Exception exception) {
            impl = new FallbackNativeBridge();
            GarladorLog.logException(exception);
        }
    }
    
    static void initGif(final int n, final int n2, final String s, final int n3) {
        JNI.impl.initGif(n, n2, s, n3);
    }
    
    static void addGifFrame(final byte[] array) {
        JNI.impl.addGifFrame(array);
    }
    
    static void setFrameData(final byte[] array, final int n) {
        JNI.impl.setFrameData(array, n);
    }
    
    static boolean persistGif() {
        return JNI.impl.persistGif();
    }
    
    static boolean saveFrame(final byte[] array, final String s, final int n) {
        return JNI.impl.saveFrame(array, s, n);
    }
    
    static boolean saveFrameFlip(final byte[] array, final String s, final int n, final boolean b) {
        return JNI.impl.saveFrameFlip(array, s, n, b);
    }
    
    static void signalCapture() {
        JNI.impl.signalCapture();
    }
    
    static void setRenderThreadInitMethod(final Object o, final String s) {
        JNI.impl.setRenderThreadInitMethod(o, s);
    }
    
    static void startBackgroundCapture() {
        JNI.impl.startBackgroundCapture();
    }
    
    static void resetCaptureBuffers() {
        JNI.impl.resetCaptureBuffers();
    }
    
    static void initScreenCapture(final double n) {
        JNI.impl.initScreenCapture(n);
    }
    
    static void setUnscaledDimensions(final int n, final int n2) {
        JNI.impl.setUnscaledDimensions(n, n2);
    }
    
    /**
     * May return null; callers must check before using the frame bytes.
     */
    @Nullable
    static byte[] readFrame(final byte[] array) {
        return JNI.impl.readFrame(array);
    }
    
    static int[] getSize() {
        return JNI.impl.getSize();
    }
    
    static void initCapture(final double n, final String s) {
        JNI.impl.initCapture(n, s);
    }
    
    static void initRenderThread() {
        JNI.impl.initRenderThread();
    }
    
    static void completeRender() {
        JNI.impl.completeRender();
    }
    
    static void releaseCapture() {
        JNI.impl.releaseCapture();
    }
    
    static void setDebug(final boolean b) {
        JNI.impl.setDebug(b);
    }
    
    /**
     * Kept so the name survives shrinking; its only caller shown is the native side through JNI,
     * which looks methods up by name.
     */
    @Keep
    static void log(final String s) {
        GarladorLog.debug(s);
    }
    
    /**
     * The native_ methods are bound by symbol name in the loaded library; renaming one, or its
     * parameter types, breaks that binding.
     */
    static native void native_addGifFrame(final byte[] p0, final int p1);
    
    static native void native_analyzeGifFrame(final byte[] p0);
    
    static native int[] native_getSize();
    
    static native void native_initBackgroundCaptureThread();
    
    static native void native_initCapture(final double p0, final String p1);
    
    static native void native_initRenderThread();
    
    static native void native_initializeGif(final int p0, final int p1, final String p2, final int p3);
    
    static native void native_initializeScreenCapture(final double p0);
    
    static native void native_notifyRenderComplete();
    
    static native boolean native_persistGif();
    
    @Nullable
    static native byte[] native_readFrame(final byte[] p0);
    
    static native void native_resetCaptureBuffers();
    
    static native boolean native_saveFrame(final byte[] p0, final String p1, final int p2);
    
    static native boolean native_saveFrameFlip(final byte[] p0, final String p1, final int p2, final boolean p3);
    
    static native void native_setDebug(final boolean p0);
    
    static native void native_setDebugLogger();
    
    static native void native_setRenderThreadInitMethod(final Object p0, final String p1);
    
    static native void native_setUnscaledDimensions(final int p0, final int p1);
    
    static native void native_signalCaptureSemaphore();
}
