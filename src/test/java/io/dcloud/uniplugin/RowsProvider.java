/*
 * Serves whatever a test put in its static fields through the ContentProvider interface, for any
 * URI. query checks the projection and then answers the set cursor, openFile opens the set file,
 * and every write is a no-op.
 */
package io.dcloud.uniplugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A content provider for the tests (MediaStore, or the picker's documents): each query answers the
 * rows that the test set, and each file opened is the file that the test set.
 */
public class RowsProvider extends ContentProvider {
    /**
     * These are static, so all instances and tests share them. A test must assign rows before any
     * query and file before any open.
     */
    static Cursor rows;
    static File file;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // As a real provider does, a column that the rows lack fails the query.
        for (String column : projection == null ? new String[0] : projection) {
            if (rows.getColumnIndex(column) < 0) throw new IllegalArgumentException("Invalid column " + column);
        }
        // Selection, arguments and sort order are ignored, and every caller gets this same Cursor
        // object.
        return rows;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored and the file always opens read-only; a file that does not exist
        // throws FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "audio/wav";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
