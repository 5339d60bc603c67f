package co.garlador.garlador;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Static helpers: handler threads, files and directories, links and random strings.
 */
class HandlerThreads {
    private static final String CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * A handler on a new thread of its own, named after its use.
     */
    static Handler createHandler(String name) {
        // Each call starts a new thread that is never quit here, so keep the handler instead of
        // calling this again.
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new Handler(thread.getLooper());
    }

    /**
     * Runs the runnable on the callback handler set on this thread, or right here when none is.
     */
    static void runOnHandler(EventCallback callback, Runnable runnable) {
        Handler handler = EventCallback.handler.get();
        if (handler != null) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // A failure to close is logged as a warning and never thrown.
            GarladorLog.exception(e);
        }
    }

    static OutputStreamWriter openWriter(File file) throws IOException {
        // UTF-8 is set explicitly here and in openReader, so files read back the same whatever the
        // device's default charset.
        return new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
    }

    static InputStreamReader openReader(File file) throws IOException {
        return new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
    }

    /**
     * True when the file is gone afterwards, including when it never existed.
     */
    static boolean deleteFile(File file) {
        // The existence check comes first, so a missing file counts as deleted.
        return !file.exists() || file.delete();
    }

    static void notifyRecordingDisabled(Context context) {
        GarladorLog.info("Keeping completed recordings is off in %s: a completed recording is not saved when another recording starts", context.getPackageName());
    }

    static File recordingFile(Context context, String recordingId) {
        return new File(dir(context.getFilesDir(), "garlador-recordings"), recordingId + ".json");
    }

    /**
     * Copies media to a file of its own, which the upload deletes when done; null on failure.
     */
    static File copyForUpload(Context context, File file) {
        // The random prefix keeps copies of files with the same name apart: 62^8 possible
        // prefixes.
        File copy = new File(dir(externalCacheDir(context), "garlador-upload"), randomString(8) + "-" + file.getName());
        try {
            // copy closes the input stream in every case.
            copy(new FileInputStream(file), copy);
            return copy;
        } catch (IOException e) {
            GarladorLog.exception(e);
            return null;
        }
    }

    /**
     * The drawable decoded and saved as a PNG that can be shared; null on failure.
     */
    static File fileFromResource(Context context, int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if (bitmap == null) {
            GarladorLog.warn("Unable to decode fallback image resource %d", resId);
            return null;
        }
        // Named by resource id, so the same resource always overwrites the same file.
        File file = new File(dir(context.getCacheDir(), "garlador-fallback"), resId + ".png");
        return ServiceLocator.getInstance().getFrameDecoder().saveBitmap(bitmap, file) ? file : null;
    }

    /**
     * The asset copied to a file that can be shared; null on failure.
     */
    static File fileFromAsset(Context context, String asset) {
        // getName drops asset folders, so two assets with the same name in different folders share
        // one file.
        File file = new File(dir(context.getCacheDir(), "garlador-fallback"), new File(asset).getName());
        try {
            copy(context.getAssets().open(asset), file);
            return file;
        } catch (IOException e) {
            GarladorLog.exception(e);
            return null;
        }
    }

    /**
     * Where media that failed to upload waits for a retry.
     */
    static File getMediaDir(Context context) {
        File base = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The first entry is the primary storage and may be null when it is unavailable. That
            // case, like an empty array, falls back to internal files.
            File[] dirs = ExternalDirsApi19.getExternalFilesDirs(context, null);
            base = dirs.length > 0 ? dirs[0] : null;
        } else {
            base = LegacyExternalDirs.getExternalFilesDir(context, null);
        }
        return dir(base != null ? base : context.getFilesDir(), "garlador-media");
    }

    /**
     * The extension with its dot, such as ".gif"; empty when there is none.
     */
    static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Taken from the last dot: "a.tar.gz" gives ".gz", and ".nomedia" gives the whole name.
        return dot < 0 ? "" : name.substring(dot);
    }

    /**
     * Sorts by modification time, oldest first when ascending.
     */
    static List<File> sortFiles(List<File> files, final boolean ascending) {
        // Sorts the given list in place and returns that same list.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int order = Long.compare(a.lastModified(), b.lastModified());
                // Negating is safe because Long.compare only returns -1, 0 or 1.
                return ascending ? order : -order;
            }
        });
        return files;
    }

    static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return builder.toString();
    }

    static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The app's link base: scheme, host and path from the resources, then the app id.
     */
    static Uri buildBaseUri(String appId, Resources resources) {
        // appendPath encodes the app id as a single path segment.
        return new Uri.Builder()
            .scheme(resources.getString(co.garlador.megacoolunity.R.string.garlador_app_scheme))
            .authority(resources.getString(co.garlador.megacoolunity.R.string.megacoolunity_base_url_host))
            .path(resources.getString(co.garlador.megacoolunity.R.string.megacoolunity_base_url_path))
            .appendPath(appId)
            .build();
    }

    /**
     * A link on the base's host under the base's path: its referral code (query "_m") and the rest
     * of its path. Null for any other link.
     */
    static ParsedLink parseLink(Uri base, Uri uri) {
        String basePath = base.getPath() == null ? "" : base.getPath();
        String path = uri.getPath() == null ? "" : uri.getPath();
        // The host is compared ignoring case and the scheme is not compared. The path must equal
        // the base or continue with "/", so "/app1" does not match "/app10". Example: base h/x
        // with h/x/level?_m=abc gives code "abc" and rest "/level".
        if (base.getHost() == null || !base.getHost().equalsIgnoreCase(uri.getHost())
                || !(path.equals(basePath) || path.startsWith(basePath + "/"))) {
            return null;
        }
        String rest = path.substring(basePath.length());
        // The code is null when "_m" is absent. A link equal to the base gives "/".
        return new ParsedLink(uri.getQueryParameter("_m"), rest.isEmpty() ? "/" : rest);
    }

    private static File externalCacheDir(Context context) {
        File dir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] dirs = ExternalDirsApi19.getExternalCacheDirs(context);
            dir = dirs.length > 0 ? dirs[0] : null;
        } else {
            dir = LegacyExternalDirs.getExternalCacheDir(context);
        }
        // Falls back to the internal cache when no external cache is available.
        return dir != null ? dir : context.getCacheDir();
    }

    private static File dir(File parent, String name) {
        File dir = new File(parent, name);
        // The isDirectory check avoids a false from mkdirs for an existing directory. A failure is
        // only logged and the File is still returned, so later writes into it fail.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            GarladorLog.warn("Unable to create directory %s", dir.getAbsolutePath());
        }
        return dir;
    }

    private static void copy(InputStream in, File to) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed, including the input the caller opened, even when the copy
            // throws.
            closeQuietly(in);
            closeQuietly(out);
        }
    }
}
