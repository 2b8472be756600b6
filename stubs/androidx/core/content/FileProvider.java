// Stand-in for AndroidX's FileProvider: a ContentProvider that turns files under the roots named
// in its meta-data android.support.FILE_PROVIDER_PATHS (cache-path, files-path) into content://
// URIs of its authority, and opens them for reading.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps files under the roots named in the provider's meta-data to content URIs of its authority,
 * and opens them for reading; roots are parsed from the XML anew on each call.
 */
public class FileProvider extends ContentProvider {
    private static final String META = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        String pfad;
        try {
            pfad = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        for (Map.Entry<String, File> w : roots(context, authority).entrySet()) {
            String root = w.getValue().getPath();
            if (pfad.startsWith(root + "/")) {
                return new Uri.Builder().scheme("content").authority(authority)
                        .appendPath(w.getKey()).appendEncodedPath(Uri.encode(pfad.substring(root.length() + 1), "/"))
                        .build();
            }
        }
        throw new IllegalArgumentException("No configured root for " + pfad);
    }

    private static Map<String, File> roots(Context context, String authority) {
        Map<String, File> roots = new LinkedHashMap<>();
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("Unknown authority " + authority);
        try (XmlResourceParser x = info.loadXmlMetaData(pm, META)) {
            if (x == null) throw new IllegalArgumentException("No " + META + " for " + authority);
            for (int t = x.next(); t != XmlResourceParser.END_DOCUMENT; t = x.next()) {
                if (t != XmlResourceParser.START_TAG) continue;
                // Only cache-path and files-path tags give a root here; other tags are skipped,
                // unlike AndroidX, which also maps external-path and other root kinds.
                File basis = "cache-path".equals(x.getName()) ? context.getCacheDir()
                        : "files-path".equals(x.getName()) ? context.getFilesDir() : null;
                String name = x.getAttributeValue(null, "name");
                if (basis == null || name == null) continue;
                String path = x.getAttributeValue(null, "path");
                roots.put(name, new File(basis, path == null ? "" : path).getCanonicalFile());
            }
        } catch (org.xmlpull.v1.XmlPullParserException | IOException e) {
            throw new IllegalArgumentException(e);
        }
        return roots;
    }

    private File datei(Uri uri) throws FileNotFoundException {
        File root = roots(getContext(), uri.getAuthority()).get(uri.getPathSegments().get(0));
        if (root == null) throw new FileNotFoundException(uri.toString());
        try {
            File f = new File(root, uri.getPath().substring(uri.getPathSegments().get(0).length() + 2))
                    .getCanonicalFile();
            if (!f.getPath().startsWith(root.getPath() + "/")) throw new FileNotFoundException(uri.toString());
            return f;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored and the file always opens read-only, unlike AndroidX, which opens it
        // in the requested mode.
        return ParcelFileDescriptor.open(datei(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        try {
            File f = datei(uri);
            // The projection is ignored, so both columns always come back, unlike AndroidX, which
            // returns only the requested columns.
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String typ = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return typ == null ? "application/octet-stream" : typ;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // This stub throws, unlike AndroidX, whose delete removes the file and returns 1 if it was
        // deleted.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
