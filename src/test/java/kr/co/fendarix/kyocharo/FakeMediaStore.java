/*
 * Test ContentProvider that answers MediaStore image queries from an in-memory list of rows, each
 * holding id, MIME type, size, width, height and file path. add registers a file and returns a
 * content URI whose id matches the row, and query returns the requested columns for that row, or
 * for every row when asked for the base images URI. The remaining provider methods do nothing.
 */
package kr.co.fendarix.kyocharo;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The device's MediaStore for the tests: the pictures added here, with their columns. */
public class FakeMediaStore extends ContentProvider {
    /**
     * The list is static, so rows added from a test are seen by whichever provider instance
     * Robolectric creates, and ids keep rising for as long as the list lives.
     */
    static final List<Map<String, Object>> rows = new ArrayList<>();

    static Uri add(File file, String mimeType, int width, int height) {
        Map<String, Object> row = new HashMap<>();
        // The id is a one-based long, so it equals the long from ContentUris.parseId in query; the
        // first file added gets 1.
        row.put(MediaStore.Images.Media._ID, (long) rows.size() + 1);
        row.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        row.put(MediaStore.Images.Media.SIZE, file.length());
        row.put(MediaStore.Images.Media.WIDTH, width);
        row.put(MediaStore.Images.Media.HEIGHT, height);
        row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        rows.add(row);
        // The appended id equals rows.size() after the add, which is the same number stored as
        // that row's _ID.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // The base URI has no id to parse, so it lists every row; any other URI matches a single
        // row by its id.
        boolean all = uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        for (Map<String, Object> row : rows) {
            if (all || row.get(MediaStore.Images.Media._ID).equals(ContentUris.parseId(uri))) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // A requested column missing from the row is filled with null.
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
