package android.print;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PdfPrinterTest {
    /** Stands in for the WebView's renderer: writes one page of the requested size, or fails. */
    public static class PageAdapter extends PrintDocumentAdapter {
        final boolean fail;
        PrintAttributes attrs;
        public PageAdapter(boolean fail) { this.fail = fail; }
        @Override public void onLayout(PrintAttributes old, PrintAttributes attrs, CancellationSignal c,
                                       LayoutResultCallback cb, Bundle extras) {
            // Keeps the layout attributes because onWrite needs their media size and the test
            // reads them afterwards.
            this.attrs = attrs;
            // With fail set, layout fails, so PdfPrinter reports "layout " plus this text and
            // never opens the file.
            if (fail) cb.onLayoutFailed("no renderer");
            else cb.onLayoutFinished(new PrintDocumentInfo.Builder("x").setPageCount(1).build(), true);
        }
        @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor fd, CancellationSignal c,
                                      WriteResultCallback cb) {
            try (FileOutputStream o = new FileOutputStream(fd.getFileDescriptor())) {
                PrintAttributes.MediaSize m = attrs.getMediaSize();
                // The MediaBox is in points: mils times 72 over 1000 with integer division, so
                // A4's 8270 by 11690 mils becomes 595 by 841.
                o.write(("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                        + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 "
                        + m.getWidthMils() * 72 / 1000 + " " + m.getHeightMils() * 72 / 1000
                        + "]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").getBytes("ISO-8859-1"));
                cb.onWriteFinished(pages);
            } catch (Exception e) { cb.onWriteFailed(e.toString()); }
        }
    }

    @Test public void writesTheAdaptersPagesIntoAnA4Pdf() throws Exception {
        File f = File.createTempFile("out", ".pdf");
        final Object[] got = new Object[2];
        PageAdapter ad = new PageAdapter(false);
        PdfPrinter.write(ad, f, (out, err) -> { got[0] = out; got[1] = err; });
        assertEquals(f, got[0]);
        assertNull(got[1]);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, ad.attrs.getMediaSize());
        assertEquals(0, ad.attrs.getMinMargins().getLeftMils());
        String pdf = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf.contains("/MediaBox[0 0 595 841]"));
    }

    @Test public void failuresEndInDoneWithAReason() {
        // got[0] starts non-null, so the later null check proves that done ran and set it.
        final Object[] got = {"unset", null};
        PdfPrinter.write(new PageAdapter(true), new File("/tmp/x.pdf"), (out, err) -> { got[0] = out; got[1] = err; });
        assertNull(got[0]);
        assertEquals("layout no renderer", got[1]);
        got[0] = "unset";
        // A null adapter makes the first call on it throw, which the outer catch turns into the
        // reason; end then swallows the second failure, from onFinish, before calling done.
        PdfPrinter.write(null, new File("/tmp/x.pdf"), (out, err) -> { got[0] = out; got[1] = err; });
        assertNull(got[0]);
        assertNotNull(got[1]);
    }
}
