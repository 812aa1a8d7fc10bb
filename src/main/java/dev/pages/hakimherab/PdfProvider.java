/*
 * Gives read-only access to PDFs in the cache pdf directory. openFile checks the last path segment
 * before opening the file. query reports name and byte length in the OpenableColumns shape, and
 * getType always answers application/pdf. insert, delete and update do nothing.
 */
package dev.pages.hakimherab;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves PDFs from cache/pdf/ read-only by the URI's last path segment;
 * names containing "/" or ".." are rejected.
 */
public class PdfProvider extends ContentProvider {
    @Override
    public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (name == null || name.contains("/") || name.contains(".."))
            throw new FileNotFoundException();
        File f = new File(new File(getContext().getCacheDir(), "pdf"), name);
        // The mode argument is ignored; the file always opens read-only.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Display name and size, as OpenableColumns expects
        MatrixCursor c = new MatrixCursor(
                new String[]{"_display_name", "_size"});
        String name = uri.getLastPathSegment();
        // length() gives 0 for a missing file, so query always returns exactly one row; a null
        // segment is looked up as "x" while the name column stays null.
        c.addRow(new Object[]{name,
                new File(new File(getContext().getCacheDir(), "pdf"),
                name == null ? "x" : name).length()});
        return c;
    }

    @Override public String getType(Uri uri) { return "application/pdf"; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
