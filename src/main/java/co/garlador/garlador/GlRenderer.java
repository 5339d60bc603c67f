/*
 * Draws bitmaps as a full-screen textured quad with OpenGL ES 2.0 through EGL. Given a surface,
 * the constructor runs init(), which brings up the EGL display, context and surface, then creates
 * the program, vertex buffers, textures and shader handles in that order. Subclasses choose the
 * EGL config attributes, how the EGL surface is made, the texture target and count, and the shader
 * sources, which must use the names vPosition, aTexCoordinate and uTexture. drawBitmap uploads
 * into texture 0 and draws the quad; for a non-negative timestamp it also stamps and swaps the
 * frame. release() tears the EGL state down.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
abstract class GlRenderer {
    /**
     * Holds 0 after a failed link, which makes setupHandles throw.
     */
    private int program;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private Surface surface;
    /**
     * One id per texture, sized by getTextureCount() in init and filled by setupTextures.
     */
    private int[] textureIds;
    private int positionHandle;
    private int textureCoordHandle;
    private int textureHandle;
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureCoordBuffer;
    private ShortBuffer drawOrderBuffer;

    /**
     * The four corners of the whole clip-space square, x y z each: top-left, bottom-left,
     * bottom-right, top-right.
     */
    private static final float vertices[] = {
        -1.0f, 1.0f, 0.0f,
        -1.0f, -1.0f, 0.0f,
        1.0f, -1.0f, 0.0f,
        1.0f, 1.0f, 0.0f
    };
    /**
     * Two triangles sharing vertices 0 and 2, top-left/bottom-left/bottom-right and
     * top-left/bottom-right/top-right, cover the quad.
     */
    private static final short[] DRAW_ORDER = {0, 1, 2, 0, 2, 3}; // order to draw vertices
    /**
     * One texture coordinate per vertex in the same order, so the top-left vertex samples (0,0)
     * and the bottom-right samples (1,1).
     */
    private static final float[] TEXTURE_COORDS = {
        0.0f, 0.0f,
        0.0f, 1.0f,
        1.0f, 1.0f,
        1.0f, 0.0f,
    };

    /**
     * With a null surface nothing is set up and the EGL fields keep their EGL_NO_* values, so
     * release() skips EGL teardown.
     */
    GlRenderer(Surface surface) {
        if (surface != null) {
            this.surface = surface;
            init();
        }
    }

    void init() {
        // The id array must exist before setupTextures fills it.
        textureIds = new int[getTextureCount()];
        // EGL goes first because the GL calls below need a context current on this thread.
        initEgl();

        program = GLES20.glCreateProgram();
        checkGlError("glCreateProgram");

        // Order matters: shaders are attached to the program created above, and attribute and
        // uniform locations can be read only after linking.
        setupBuffers();
        linkProgram();
        setupTextures();
        setupHandles();
    }

    private void initEgl() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        // Major and minor version are written into the same array, at indexes 0 and 1.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        // Choose an EGL config matching the subclass's attributes
        int attribList[] = getEglConfigAttribs();
        // Only one config is requested, and configs[0], the first match, is used for both the
        // context and the surface.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length,
            numConfigs, 0)) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }

        // Configure context for OpenGL ES 2.0.
        int[] attrib_list = {
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL14.EGL_NONE
        };
        // Created with no shared context; EGL_CONTEXT_CLIENT_VERSION 2 asks for an ES 2.0 context.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
            attrib_list, 0);
        checkEglError("eglCreateContext");
        if (eglContext == null) {
            throw new RuntimeException("null context");
        }

        // The subclass is expected to store its surface through setEglSurface; the null check
        // below depends on that.
        createSurface(configs[0]);
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }

        // Connect EGLContext and surface to the current thread and make it the drawing context
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        checkEglError("eglMakeCurrent");
    }

    /**
     * Binds this renderer's context and surface to the calling thread; a thread other than the one
     * that ran init needs this before issuing GL calls.
     */
    public void makeCurrent() {
        EGL14.eglMakeCurrent(eglDisplay,
            eglSurface, eglSurface, eglContext);
        checkEglError("eglMakeCurrent");
    }

    /**
     * A null bitmap redraws whatever texture 0 already holds. The matrix uniform is set only when
     * a handle other than -1 and a matrix are both given, and drawBitmap passes neither.
     */
    private boolean drawWithMatrix(Bitmap bitmap, long timestampNanos, @SuppressWarnings("SameParameterValue") int stMatrixHandle, float[] matrix) {
        GLES20.glUseProgram(getProgram());
        checkGlError("draw - glUseProgram");

        if (bitmap != null)
            uploadBitmap(bitmap, true);

        // Draw
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        checkGlError("Draw bitmap - glClear");

        GLES20.glEnableVertexAttribArray(getPositionHandle());
        checkGlError("Draw bitmap - glEnableVertexAttribArray - positionHandle");

        // Prepare the vertex coordinates
        GLES20.glVertexAttribPointer(getPositionHandle(), 3, GLES20.GL_FLOAT, false, 3 * Float.BYTES, getVertexBuffer());
        checkGlError("glVertexAttribPointer - positionHandle");

        GLES20.glEnableVertexAttribArray(getTextureCoordHandle());
        checkGlError("glEnableVertexAttribArray - textureCoordinateHandle");

        // Prepare the texture coordinates
        GLES20.glVertexAttribPointer(getTextureCoordHandle(), 2, GLES20.GL_FLOAT, false, 0, getTextureCoordBuffer());
        checkGlError("glVertexAttribPointer - textureCoordinateHandle");

        // Texture unit 0 is made active and the sampler uniform pointed at it, matching the bind
        // of texture 0 in presentFrame.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        checkGlError("glActiveTexture");

        GLES20.glUniform1i(getTextureHandle(), 0);
        checkGlError("glUniform1i");

        if (stMatrixHandle != -1 && matrix != null) {
            GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, matrix, 0);
            checkGlError("glUniformMatrix4fv - stMatrix");
        }

        // False if setting the timestamp or swapping failed.
        boolean result = presentFrame(timestampNanos);

        // Clean up
        GLES20.glDisableVertexAttribArray(positionHandle);
        checkGlError("glDisableVertexAttribArray - positionHandle");
        GLES20.glDisableVertexAttribArray(textureCoordHandle);
        checkGlError("glDisableVertexAttribArray - textureCoordinateHandle");
        return result;
    }

    boolean drawBitmap(Bitmap bitmap, long timestampNanos) {
        return drawWithMatrix(bitmap, timestampNanos, -1, null);
    }

    /**
     * true writes texture 0, the one presentFrame draws; false writes texture 1, so it needs at
     * least two textures. Each call replaces level 0 with an image the size of the bitmap.
     */
    void uploadBitmap(@NonNull Bitmap bitmap, boolean drawTexture) {
        // Switch to the texture ID for drawing/copying our texture
        GLES20.glBindTexture(getTextureTarget(),
            getTextureIds()[drawTexture ? 0 : 1]);
        checkGlError("glBindTexture - frame");
        GLUtils.texImage2D(getTextureTarget(), 0, bitmap, 0);
        checkGlError("Draw bitmap - texImage2D");
    }

    private boolean presentFrame(long systemTimeNanoseconds) {
        boolean result = true;

        // Set the target texture for drawing
        GLES20.glBindTexture(getTextureTarget(), getTextureIds()[0]);
        checkGlError("glBindTexture - drawTexture");

        // Draw frame
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, DRAW_ORDER.length, GLES20.GL_UNSIGNED_SHORT, drawOrderBuffer);
        checkGlError("glDrawElements");

        // A negative timestamp such as -1 draws into the back buffer without stamping or swapping,
        // so nothing is shown yet; 0 or more stamps the frame and swaps it out.
        if (systemTimeNanoseconds > -1) {
            if (!EGLExt.eglPresentationTimeANDROID(getEglDisplay(), getEglSurface(), systemTimeNanoseconds)) {
                GarladorLog.warn("Failed to set timestamp: %d", systemTimeNanoseconds);
                result = false;
                checkEglError("eglPresentationTimeANDROID");
            }
            // Swap buffers to submit the frame
            if (!EGL14.eglSwapBuffers(getEglDisplay(), getEglSurface())) {
                GarladorLog.debug("Failed to swap buffers");
                result = false;
                checkEglError("eglSwapBuffers");
            }
        }

        // Switch back to null texture
        GLES20.glBindTexture(getTextureTarget(), 0);
        checkGlError("glBindTexture - reset");
        return result;
    }

    /**
     * Direct buffers in native byte order, so GL can read them: 8 texture floats take 32 bytes, 12
     * vertex floats 48 bytes and 6 shorts 12 bytes. Position is reset to 0 after each put so GL
     * reads from the first element.
     */
    private void setupBuffers() {
        // Texture coordinate buffer
        ByteBuffer textureCoordBytes = ByteBuffer.allocateDirect(TEXTURE_COORDS.length * Float.BYTES);
        textureCoordBytes.order(ByteOrder.nativeOrder());
        textureCoordBuffer = textureCoordBytes.asFloatBuffer();
        textureCoordBuffer.put(TEXTURE_COORDS);
        ((Buffer) textureCoordBuffer).position(0);

        // Vertex buffer
        ByteBuffer vertexBytes = ByteBuffer.allocateDirect(vertices.length * Float.BYTES);
        vertexBytes.order(ByteOrder.nativeOrder());
        vertexBuffer = vertexBytes.asFloatBuffer();
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);

        // Draw order buffer
        ByteBuffer drawOrderBytes = ByteBuffer.allocateDirect(DRAW_ORDER.length * Short.BYTES);
        drawOrderBytes.order(ByteOrder.nativeOrder());
        drawOrderBuffer = drawOrderBytes.asShortBuffer();
        drawOrderBuffer.put(DRAW_ORDER);
        ((Buffer) drawOrderBuffer).position(0);
    }

    /**
     * A failed link logs the info log, deletes the program and leaves it at 0; init carries on,
     * and setupHandles then throws.
     */
    private void linkProgram() {
        // Prepare shaders and OpenGL program
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader());
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader());

        GLES20.glAttachShader(getProgram(), vertexShader);
        checkGlError("Setup buffers - glAttachShader - vertexShader");
        GLES20.glAttachShader(getProgram(), fragmentShader);
        checkGlError("Setup buffers - glAttachShader - fragmentShader");
        GLES20.glLinkProgram(getProgram());
        checkGlError("Setup buffers - glLinkProgram");

        int linkStatus[] = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            GarladorLog.warn("Could not link program: \n%s", GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    void setupHandles() {
        if (getProgram() == 0) {
            throw new IllegalStateException("Invalid program, can't get handles");
        }

        // Locations are looked up by name; a name not used by the shaders gives -1.
        positionHandle = GLES20.glGetAttribLocation(getProgram(), "vPosition");
        checkGlError("Setup textures - glGetAttribLocation - positionHandle");
        textureHandle = GLES20.glGetUniformLocation(getProgram(), "uTexture");
        checkGlError("Setup textures - glGetAttribLocation - textureHandle");
        textureCoordHandle = GLES20.glGetAttribLocation(getProgram(), "aTexCoordinate");
        checkGlError("Setup textures - glGetAttribLocation - textureCoordinateHandle");
    }

    private void setupTextures() {
        // Create texture in OpenGL
        if (getTextureCount() < 1) {
            return;
        }

        GLES20.glGenTextures(getTextureCount(), getTextureIds(), 0);
        checkGlError("Setup textures - glGenTextures");

        for (int i = 0; i < getTextureCount(); i++) {
            GLES20.glBindTexture(getTextureTarget(), getTextureIds()[i]);
            checkGlError("Setup textures - glBindTexture");
            // Nearest filtering when shrinking and linear when enlarging; clamping on both axes
            // keeps sampling at 0 or 1 from wrapping to the opposite edge.
            GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            checkGlError("Setup textures - glTexParameterf - 1");
            GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            checkGlError("Setup textures - glTexParameterf - 2");
            GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("Setup textures - glTexParameterf - 3");
            GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("Setup textures - glTexParameterf - 4");
        }

        GLES20.glBindTexture(getTextureTarget(), 0);
        checkGlError("glBindTexture - reset");
    }

    /**
     * Destroys the surface, then the context, releases the thread binding and terminates the
     * display. The fields reset to EGL_NO_* and surface is nulled, so a second call releases
     * nothing again. The Android Surface from the constructor is released too.
     */
    void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        if (surface != null) {
            surface.release();
        }
        surface = null;
    }

    /**
     * Runs only in debug logging mode; otherwise the EGL error state is left unread.
     */
    static void checkEglError(String msg) {
        if (!GarladorLog.isDebug()) {
            return;
        }

        int error;
        if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            GarladorLog.error("%s: EGL error: 0x%x", msg, error);
        }
    }

    static void checkGlError(String msg) {
        if (!GarladorLog.isDebug()) {
            return;
        }

        int error;
        // glGetError returns one stored error flag per call, so only the first pending error is
        // logged here.
        if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            GarladorLog.error("%s: GLES20 error: 0x%x", msg, error);
        }
    }

    private static int loadShader(int type, String shaderCode){
        int shader = GLES20.glCreateShader(type);
        checkGlError("glCreateShader");

        GLES20.glShaderSource(shader, shaderCode);
        checkGlError("glShaderSource");

        GLES20.glCompileShader(shader);
        checkGlError("glCompileShader");

        // A zero id means glCreateShader could not make a shader.
        if (shader == 0) {
            throw new RuntimeException("Unable to load shader");
        }
        return shader;
    }

    Surface getSurface() {
        return surface;
    }

    private int getPositionHandle() {
        return positionHandle;
    }

    private FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    private int getTextureCoordHandle() {
        return textureCoordHandle;
    }

    private FloatBuffer getTextureCoordBuffer() {
        return textureCoordBuffer;
    }

    private int getTextureHandle() {
        return textureHandle;
    }

    int[] getTextureIds() {
        return textureIds;
    }

    EGLSurface getEglSurface() {
        return eglSurface;
    }

    void setEglSurface(EGLSurface eglSurface) {
        this.eglSurface = eglSurface;
    }

    EGLDisplay getEglDisplay() {
        return eglDisplay;
    }

    int getProgram() {
        return program;
    }

    abstract int getTextureCount();

    abstract void createSurface(EGLConfig config);

    abstract int getTextureTarget();

    abstract String getVertexShader();

    abstract String getFragmentShader();

    abstract int[] getEglConfigAttribs();
}
