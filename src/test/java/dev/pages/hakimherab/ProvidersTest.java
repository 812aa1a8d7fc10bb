/*
 * Checks both content providers through the application's ContentResolver, the same route other
 * apps take. cached writes a ten-byte file into a subfolder of the cache directory, and each test
 * then opens, queries and types that file through a content Uri. refused expects
 * FileNotFoundException; the tests use it on Uris whose encoded ../ would climb into the other
 * provider's folder.
 */
package dev.pages.hakimherab;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/** The two providers, through the content resolver as other apps reach them. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    /**
     * The Robolectric application's resolver, shared by both tests.
     */
    final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    File cached(String dir, String name) throws Exception {
        File d = new File(RuntimeEnvironment.getApplication().getCacheDir(), dir);
        // mkdirs lets the write succeed in a fresh cache directory. The ten ASCII bytes make every
        // expected size 10.
        d.mkdirs();
        File f = new File(d, name);
        Files.write(f.toPath(), "0123456789".getBytes());
        return f;
    }

    static void refused(ContentResolver cr, Uri u) {
        // fail is reached only if the open succeeds, and its message names the Uri that got
        // through.
        try { cr.openInputStream(u); fail(u.toString()); } catch (FileNotFoundException expected) {}
    }

    @Test public void mediaProviderOpensSizesAndTypesCachedFiles() throws Exception {
        cached("media", "v1.mp4");
        Uri u = Uri.parse("content://app.example.media/v1.mp4");
        try (InputStream in = cr.openInputStream(u)) { assertEquals("0123456789", new String(in.readAllBytes())); }
        // This cursor's columns are read by position: 0 is the name, 1 the size.
        try (Cursor c = cr.query(u, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("v1.mp4", c.getString(0));
            assertEquals(10, c.getLong(1));
        }
        // The type follows from the extension alone; p1.jpg and a1.m4a need not exist.
        assertEquals("video/mp4", cr.getType(u));
        assertEquals("image/jpeg", cr.getType(Uri.parse("content://app.example.media/p1.jpg")));
        assertEquals("audio/mp4", cr.getType(Uri.parse("content://app.example.media/a1.m4a")));
        // %2F is an encoded slash, so the segment decodes to ../pdf/x.pdf, outside the media
        // folder.
        Uri up = Uri.parse("content://app.example.media/..%2Fpdf%2Fx.pdf");
        refused(cr, up);
        // A query on such a path yields an empty cursor, not an error.
        try (Cursor c = cr.query(up, null, null, null, null)) { assertEquals(0, c.getCount()); }
    }

    @Test public void pdfProviderServesPdfsReadOnly() throws Exception {
        File f = cached("pdf", "inv.pdf");
        Uri u = Uri.parse("content://app.example.pdf/inv.pdf");
        try (Cursor c = cr.query(u, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // Here the columns are looked up by their standard openable names.
            assertEquals("inv.pdf", c.getString(c.getColumnIndex("_display_name")));
            assertEquals(10, c.getLong(c.getColumnIndex("_size")));
        }
        assertEquals("application/pdf", cr.getType(u));
        try (InputStream in = cr.openInputStream(u)) { assertEquals(10, in.readAllBytes().length); }
        // Opening for writing must throw IOException. fail raises an AssertionError, which this
        // catch does not swallow.
        try (OutputStream o = cr.openOutputStream(u)) { o.write(1); fail("written"); } catch (IOException expected) {}
        // The file still has its ten bytes, so nothing was written or truncated.
        assertEquals(10, f.length());
        refused(cr, Uri.parse("content://app.example.pdf/..%2Fmedia%2Fv1.mp4"));
    }
}
