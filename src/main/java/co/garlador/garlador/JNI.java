/*
 * Routes every native capture and GIF encoding call through one static bridge chosen during class
 * initialization. If the native library loads, a NativeBridge is used; otherwise a
 * FallbackNativeBridge is used. Each static method forwards to that same impl field, so callers
 * never check whether native code is present. The native_ methods are the JNI declarations, and
 * log, kept by @Keep, forwards messages to GarladorLog.debug.
 */
package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.Nullable;

class JNI {
    /**
     * Assigned in the static initializer, on either the success path or one of the two catch
     * paths, before any forwarding method can run.
     */
    private static NativeBridge impl;
    
    static {
        try {
            // If loading throws, no NativeBridge is created, and the load failure or any exception
            // from the NativeBridge constructor falls through to the catches below.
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
    
    /**
     * Forwards arguments unchanged; no sizes, paths or buffers are validated at this layer.
     */
    static void initGif(final int width, final int height, final String path, final int colorTable) {
        JNI.impl.initGif(width, height, path, colorTable);
    }
    
    static void analyzeGifFrame(final byte[] frame) {
        JNI.impl.analyzeGifFrame(frame);
    }
    
    static void writeGifFrame(final byte[] frame, final int delayMs) {
        JNI.impl.writeGifFrame(frame, delayMs);
    }
    
    static boolean persistGif() {
        return JNI.impl.persistGif();
    }
    
    static boolean saveFrame(final byte[] frame, final String path, final int width) {
        return JNI.impl.saveFrame(frame, path, width);
    }
    
    static boolean saveFrameFlip(final byte[] frame, final String path, final int width, final boolean flip) {
        return JNI.impl.saveFrameFlip(frame, path, width, flip);
    }
    
    static void signalCapture() {
        JNI.impl.signalCapture();
    }
    
    static void setRenderThreadInitMethod(final Object target, final String method) {
        JNI.impl.setRenderThreadInitMethod(target, method);
    }
    
    static void startBackgroundCapture() {
        JNI.impl.startBackgroundCapture();
    }
    
    static void resetCaptureBuffers() {
        JNI.impl.resetCaptureBuffers();
    }
    
    static void initScreenCapture(final double scale) {
        JNI.impl.initScreenCapture(scale);
    }
    
    static void setUnscaledDimensions(final int width, final int height) {
        JNI.impl.setUnscaledDimensions(width, height);
    }
    
    @Nullable
    static byte[] readFrame(final byte[] buffer) {
        return JNI.impl.readFrame(buffer);
    }
    
    static int[] getSize() {
        return JNI.impl.getSize();
    }
    
    static void initCapture(final double scale, final String glesVersion) {
        JNI.impl.initCapture(scale, glesVersion);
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
    
    static void setDebug(final boolean debug) {
        JNI.impl.setDebug(debug);
    }
    
    @Keep
    static void log(final String message) {
        GarladorLog.debug(message);
    }
    
    /**
     * Resolved against the library loaded in the static block; calling one when loading failed
     * throws UnsatisfiedLinkError.
     */
    static native void native_addGifFrame(final byte[] frame, final int delayMs);
    
    static native void native_analyzeGifFrame(final byte[] frame);
    
    static native int[] native_getSize();
    
    static native void native_initBackgroundCaptureThread();
    
    static native void native_initCapture(final double scale, final String glesVersion);
    
    static native void native_initRenderThread();
    
    static native void native_initializeGif(final int width, final int height, final String path, final int colorTable);
    
    static native void native_initializeScreenCapture(final double scale);
    
    static native void native_notifyRenderComplete();
    
    static native boolean native_persistGif();
    
    @Nullable
    static native byte[] native_readFrame(final byte[] buffer);
    
    static native void native_resetCaptureBuffers();
    
    static native boolean native_saveFrame(final byte[] frame, final String path, final int width);
    
    static native boolean native_saveFrameFlip(final byte[] frame, final String path, final int width, final boolean flip);
    
    static native void native_setDebug(final boolean debug);
    
    static native void native_setDebugLogger();
    
    static native void native_setRenderThreadInitMethod(final Object target, final String method);
    
    static native void native_setUnscaledDimensions(final int width, final int height);
    
    static native void native_signalCaptureSemaphore();
}
