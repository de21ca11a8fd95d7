/*
 * Serves cached release APKs read-only to other apps through a content URI whose single path
 * segment is the file name. resolve maps the URI to a file in the same "releases" folder that
 * ApkCache writes, and both openFile and query go through it. A name outside the pattern and a
 * missing file are therefore treated alike, as not found. Inserts, updates and deletes are
 * refused.
 */
package br.com.tv123.launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ApkProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Accepts only this provider's authority and exactly one path segment made of "release-",
     * lowercase hex digits or dashes, and ".apk"; the pattern allows no slash or dot before the
     * extension, so the name cannot leave the releases folder.
     */
    private File resolve(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (!"br.com.tv123.launcher.apks".equals(uri.getAuthority())
                || uri.getPathSegments().size() != 1 || name == null
                || !name.matches("release-[a-f0-9-]+\\.apk"))
            throw new FileNotFoundException();
        File file = new File(new File(getContext().getFilesDir(), "releases"), name);
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r" is refused, including "rw".
        if (!"r".equals(mode)) throw new FileNotFoundException("Somente leitura");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
        try {
            File file = resolve(uri);
            // A null projection gets the display name and size columns; any other requested column
            // is filled with null.
            if (columns == null) columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] values = new Object[columns.length];
            for (int index = 0; index < columns.length; index++)
                values[index] = OpenableColumns.DISPLAY_NAME.equals(columns[index]) ? file.getName()
                        : OpenableColumns.SIZE.equals(columns[index]) ? Long.valueOf(file.length()) : null;
            cursor.addRow(values);
            return cursor;
        } catch (FileNotFoundException missing) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        throw new UnsupportedOperationException();
    }
}
