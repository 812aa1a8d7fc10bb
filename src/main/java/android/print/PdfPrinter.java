/*
 * Writes a print adapter's document straight into a PDF file, without the system print dialog.
 * It lives in android.print because the layout and write callbacks can only be made inside that
 * package. The adapter is laid out for A4 with no margins and all pages are written; done is
 * called exactly once, with the file on success or with null and a reason on any failure, cancel
 * or exception, so the caller can always leave its waiting state.
 */
package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;

public class PdfPrinter {
    public interface Done { void done(File out, String err); }

    public static void write(final PrintDocumentAdapter ad, final File out, final Done done) {
        try {
            PrintAttributes attrs = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
            ad.onStart();
            ad.onLayout(null, attrs, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    // Called later on the UI thread by a real adapter, so its failures are caught here.
                    ParcelFileDescriptor fd = null;
                    try {
                        fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE
                                | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
                        final ParcelFileDescriptor f = fd;
                        ad.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                                new PrintDocumentAdapter.WriteResultCallback() {
                            @Override public void onWriteFinished(PageRange[] pages) { end(ad, f, done, out, null); }
                            @Override public void onWriteFailed(CharSequence error) { end(ad, f, done, null, "write " + error); }
                            @Override public void onWriteCancelled() { end(ad, f, done, null, "write cancelled"); }
                        });
                    } catch (Exception e) { end(ad, fd, done, null, "write " + e); }
                }
                @Override public void onLayoutFailed(CharSequence error) { end(ad, null, done, null, "layout " + error); }
                @Override public void onLayoutCancelled() { end(ad, null, done, null, "layout cancelled"); }
            }, null);
        } catch (Exception e) {
            end(ad, null, done, null, String.valueOf(e));
        }
    }

    // Closes the file and tells the adapter that printing is over before reporting.
    static void end(PrintDocumentAdapter ad, ParcelFileDescriptor fd, Done done, File out, String err) {
        try { if (fd != null) fd.close(); } catch (Exception ig) {}
        try { ad.onFinish(); } catch (Exception ig) {}
        done.done(out, err);
    }
}
