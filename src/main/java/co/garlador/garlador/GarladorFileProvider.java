package co.garlador.garlador;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Grants other apps read access to the app's files and cache directories as
 * content://&lt;authority&gt;/files/... and content://&lt;authority&gt;/cache/..., so shared media
 * can be opened by the chosen target.
 */
public class GarladorFileProvider extends ContentProvider {

    /**
     * Throws NullPointerException when no provider with this authority is declared.
     */
    static Uri getUriForFile(Context context, String authority, File file) {
        // resolveContentProvider returns null for an undeclared authority, which causes the
        // documented NullPointerException. The authority from the provider info is what goes into
        // the URI.
        return converterFor(context, context.getPackageManager().resolveContentProvider(authority, 0).authority).toUri(file);
    }

    @NonNull
    private static FileUriConverter converterFor(final Context context, final String authority) {
        return new FileUriConverter() {
            @Override
            public Uri toUri(File file) {
                String path = canonical(file).getPath();
                for (String root : new String[] { "files", "cache" }) {
                    String rootPath = rootDir(context, root).getPath();
                    // The trailing "/" keeps a sibling such as "files2" from matching, and the
                    // root directory itself is never mapped.
                    if (path.startsWith(rootPath + "/")) {
                        return new Uri.Builder().scheme("content").authority(authority)
                                .path("/" + root + path.substring(rootPath.length())).build();
                    }
                }
                throw new IllegalArgumentException("File is outside the shared directories: " + path);
            }

            @Override
            public File toFile(Uri uri) {
                // For the path /files/a/b.gif, segment 0 is "files", and substring(6) gives
                // "/a/b.gif", which is resolved under the files root. Any other first segment
                // makes rootDir throw IllegalArgumentException.
                String root = uri.getPathSegments().get(0);
                File rootDir = rootDir(context, root);
                File file = canonical(new File(rootDir, uri.getPath().substring(root.length() + 1)));
                // This check runs after canonicalization, so ".." segments that climb out of the
                // root are caught here.
                if (!file.getPath().startsWith(rootDir.getPath() + "/")) {
                    throw new SecurityException("Uri points outside the shared directories: " + uri);
                }
                return file;
            }
        };
    }

    private static File rootDir(Context context, String root) {
        if (root.equals("files")) return canonical(context.getFilesDir());
        if (root.equals("cache")) return canonical(context.getCacheDir());
        throw new IllegalArgumentException("Unknown root: " + root);
    }

    private static File canonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve " + file, e);
        }
    }

    private File fileOf(Uri uri) {
        return converterFor(getContext(), uri.getAuthority()).toFile(uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        String name = uri.getLastPathSegment();
        // The first ShareType whose extension ends the last segment wins. A URI with no last
        // segment, or no match, falls through to the generic type.
        for (ShareType type : ShareType.values()) {
            if (name != null && name.endsWith(type.extension)) {
                return type.mimeType;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        // The requested mode is not consulted; the file is opened read-only whatever it says.
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileOf(uri);
        // Projection, selection and sort order are ignored, and the cursor always has one row.
        // File.length gives 0 for a missing file.
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        cursor.addRow(new Object[] { file.getName(), file.length() });
        return cursor;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }
}
