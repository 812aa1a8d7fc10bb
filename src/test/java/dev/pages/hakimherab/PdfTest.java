/*
 * Exercises sharing the page as a PDF and printing it, with two Robolectric shadows in place of
 * the WebView's print adapter and PrintManager.print. RenderingWebView hands out a
 * PdfPrinterTest.PageAdapter that either writes a page or fails, as its static fail flag says.
 * PrintService only records the arguments print receives, so a test can read them afterwards. The
 * share test checks the cached file, the send intent and the failure toast; the print test checks
 * the job name, the adapter and the A4 attributes.
 */
package dev.pages.hakimherab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.print.PdfPrinterTest;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

/** Share as PDF and print, with stand-ins for the WebView's renderer and the system's print service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PdfTest.RenderingWebView.class, PdfTest.PrintService.class})
public class PdfTest {
    @Implements(WebView.class)
    public static class RenderingWebView extends ShadowWebView {
        /**
         * Static, so a test sets it before a call; every adapter created afterwards takes the
         * current value, which is how the second share is made to fail.
         */
        static boolean fail;
        @Implementation protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            // The adapter writes a page or fails as fail says when it is created.
            return new PdfPrinterTest.PageAdapter(fail);
        }
    }

    @Implements(PrintManager.class)
    public static class PrintService {
        /**
         * Static and shared by the whole class; each field holds the argument from the latest
         * print call.
         */
        static String name;
        static PrintDocumentAdapter adapter;
        static PrintAttributes attrs;
        @Implementation protected PrintJob print(String n, PrintDocumentAdapter ad, PrintAttributes a) {
            name = n; adapter = ad; attrs = a;
            // The returned job is null; no test here uses it.
            return null;
        }
    }

    @Test public void sharePdfWritesThePageAndSendsItToWhatsApp() throws Exception {
        Bridge b = new Bridge();
        RenderingWebView.fail = false;
        // The name holds a space and a slash, and the phone number holds a plus and spaces, so
        // both must be normalised.
        b.call("sharePdf", "inv 12/3", "+20 100 123 4567");
        // The done callback reaches the page on success too, as well as on the failure case below.
        assertEquals("window.__pdfdone&&window.__pdfdone()", b.js());
        // The space and the slash each become an underscore: inv 12/3 gives inv_12_3.pdf in the
        // pdf folder of the cache directory.
        File f = new File(b.a.getCacheDir(), "pdf/inv_12_3.pdf");
        // ISO-8859-1 maps each byte to one char, so the %PDF- header compares byte for byte.
        assertTrue(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").startsWith("%PDF-"));
        Intent i = shadowOf(b.a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("application/pdf", i.getType());
        assertEquals("com.whatsapp", i.getPackage());
        assertEquals(Uri.parse("content://app.example.pdf/inv_12_3.pdf"), i.getParcelableExtra(Intent.EXTRA_STREAM));
        // +20 100 123 4567 is reduced to its digits, 201001234567, before the suffix is added.
        assertEquals("201001234567@s.whatsapp.net", i.getStringExtra("jid"));
        // The receiving app needs the read grant to open the provider Uri.
        assertNotEquals(0, i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        RenderingWebView.fail = true;
        b.call("sharePdf", "inv 13", "0100");
        assertEquals("window.__pdfdone&&window.__pdfdone()", b.js());
        // With the adapter failing, a toast is shown and no share intent is started.
        assertEquals("تعذر إنشاء ملف PDF", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(b.a).getNextStartedActivity());
    }

    @Test public void printOpensTheSystemPrintDialogForA4() throws Exception {
        Bridge b = new Bridge();
        b.call("print", "inv 12");
        assertEquals("inv 12", PrintService.name);
        assertTrue(PrintService.adapter instanceof PdfPrinterTest.PageAdapter);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, PrintService.attrs.getMediaSize());
        // The attributes ask for A4 with no minimum margins.
        assertEquals(PrintAttributes.Margins.NO_MARGINS, PrintService.attrs.getMinMargins());
    }
}
