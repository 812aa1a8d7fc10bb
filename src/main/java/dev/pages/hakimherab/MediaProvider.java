/*
 * Gives access to files in the cache media directory by name. openFile opens them with the
 * caller's mode, and query returns their display name and size. file holds the shared name check
 * and path building; in query a failed check yields an empty cursor instead of an exception.
 */
package dev.pages.hakimherab;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves files from cache/media/ by the URI's last path segment; names
 * containing "/" or ".." are rejected.
 */
public class MediaProvider extends ContentProvider {
    @Override
    public boolean onCreate() { return true; }

    File file(Uri u) throws FileNotFoundException {
        String n = u.getLastPathSegment();
        if (n == null || n.contains("/") || n.contains(".."))
            throw new FileNotFoundException();
        return new File(new File(getContext().getCacheDir(), "media"), n);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri u, String m) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.parseMode(m));
    }

    @Override
    public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) {
        android.database.MatrixCursor c = new android.database.MatrixCursor(
                new String[]{android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
        try {
            File x = file(u);
            c.addRow(new Object[]{x.getName(), x.length()});
        } catch (Exception e) {}
        return c;
    }

    @Override
    public String getType(Uri u) {
        String n = String.valueOf(u.getLastPathSegment());
        // The type depends on the extension alone: .mp4 is video, .jpg is JPEG, and anything else,
        // including a null segment that becomes "null", is reported as audio/mp4.
        return n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".jpg") ? "image/jpeg" : "audio/mp4";
    }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
