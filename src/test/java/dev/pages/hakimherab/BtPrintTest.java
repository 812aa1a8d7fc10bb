/*
 * Checks the receipt path. BtPrint.render draws a JSON plan into a bitmap, and BtPrint.escpos
 * wraps that bitmap in printer commands. The bridge calls btList and btPrint check the permission
 * and the adapter state before listing paired devices or sending a job. A shadow socket captures
 * the bytes sent, so the last test can compare them with a job built locally.
 */
package dev.pages.hakimherab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Collections;

/** Bluetooth printers and receipt printing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BtPrintTest.Printer.class)
public class BtPrintTest {
    /**
     * A title row, a separator and a row with left and right text; the tests only check that ink
     * lands above the separator and at both ends below it.
     */
    static final String PLAN = "[{\"k\":\"t\",\"s\":\"فاتورة\",\"z\":2,\"b\":1},{\"k\":\"sep\"},{\"k\":\"row\",\"l\":\"10\",\"r\":\"خبز\"}]";
    static final String CONNECT = Manifest.permission.BLUETOOTH_CONNECT;

    /** The printer at the far end of the RFCOMM socket: keeps what it is sent. */
    @Implements(BluetoothSocket.class)
    public static class Printer extends ShadowBluetoothSocket {
        /**
         * Static and shared by every socket, so it is reset before the print whose bytes are
         * compared.
         */
        static final ByteArrayOutputStream got = new ByteArrayOutputStream();
        @Implementation protected OutputStream getOutputStream() { return got; }
    }

    /**
     * Counts the pixels in the half-open box x0..x1 by y0..y1 whose low byte, the blue channel, is
     * below 150.
     */
    static int dark(Bitmap bm, int x0, int x1, int y0, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if ((bm.getPixel(x, y) & 0xff) < 150) n++;
        return n;
    }

    @Test public void renderDrawsThePlanAndEscposFramesIt() throws Exception {
        Bridge b = new Bridge();
        Bitmap bm = BtPrint.render(b.a, new JSONArray(PLAN), 384);
        int w = bm.getWidth(), h = bm.getHeight(), sep = -1;
        assertEquals(384, w);
        // The separator is taken to be the first row that is more than half dark.
        for (int y = 0; y < h && sep < 0; y++) if (dark(bm, 0, w, y, y + 1) > w / 2) sep = y;
        assertTrue(sep > 20);
        // The dashes are 6 on and 4 off.
        assertEquals(0.6, dark(bm, 0, w, sep, sep + 1) / (double) w, 0.05);
        assertTrue(dark(bm, 0, w, 8, sep - 4) > 100);
        assertTrue(dark(bm, 0, 60, sep + 4, h - 16) > 20);
        assertTrue(dark(bm, 300, w, sep + 4, h - 16) > 20);
        // The last 12 rows stay blank, as a bottom margin.
        assertEquals(0, dark(bm, 0, w, h - 12, h));

        byte[] job = BtPrint.escpos(bm);
        // 2 bytes of ESC @, an 8-byte raster header, 48 bytes per row (384 pixels at 8 per byte)
        // and 3 bytes of ESC d 5 at the end.
        assertEquals(2 + 8 + 48 * h + 3, job.length);
        // The header gives the width in bytes as 48 low and 0 high, and the height as h low and 0
        // high, so this plan's bitmap must stay under 256 rows.
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 48, 0, (byte) h, 0},
                java.util.Arrays.copyOf(job, 10));
        assertArrayEquals(new byte[]{0x1B, 0x64, 0x05}, java.util.Arrays.copyOfRange(job, job.length - 3, job.length));
        // The separator's first pixels are black and come first in their byte.
        assertEquals((byte) 0xFC, job[10 + sep * 48]);
    }

    @Test public void btListTellsOffPairedOrPermission() throws Exception {
        Bridge b = new Bridge();
        assertEquals("{\"err\":\"perm\"}", b.call("btList"));
        assertEquals(MainActivity.BT_REQ, shadowOf(b.a).getLastRequestedPermission().requestCode);
        // Granting tells the page through __btperm(true) as well as letting btList go on.
        b.grant(MainActivity.BT_REQ, CONNECT);
        assertEquals("window.__btperm&&window.__btperm(true)", b.js());
        ShadowBluetoothAdapter ad = shadowOf(BluetoothAdapter.getDefaultAdapter());
        ad.setEnabled(false);
        assertEquals("{\"err\":\"off\"}", b.call("btList"));
        ad.setEnabled(true);
        ad.setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
        // The expected entry shows the address in both fields.
        assertEquals("{\"list\":[{\"n\":\"00:11:22:33:44:55\",\"a\":\"00:11:22:33:44:55\"}]}", b.call("btList"));
    }

    @Test public void btPrintSendsTheReceiptOverRfcomm() throws Exception {
        Bridge b = new Bridge();
        b.call("btPrint", "00:11:22:33:44:55", 384, PLAN);
        // A missing permission is answered on the page at once, so js works here, while the later
        // cases need await for the worker thread.
        assertEquals("window.__btres&&window.__btres('perm')", b.js());
        b = new Bridge(CONNECT);
        ShadowBluetoothAdapter ad = shadowOf(BluetoothAdapter.getDefaultAdapter());
        ad.setEnabled(false);
        b.call("btPrint", "00:11:22:33:44:55", 384, PLAN);
        // The Arabic reply means Bluetooth is off.
        assertEquals("window.__btres&&window.__btres(\"البلوتوث مطفي\")", b.await("window.__btres"));
        ad.setEnabled(true);
        Printer.got.reset();
        b.call("btPrint", "00:11:22:33:44:55", 384, PLAN);
        assertEquals("window.__btres&&window.__btres(\"ok\")", b.await("window.__btres"));
        assertArrayEquals(BtPrint.escpos(BtPrint.render(b.a, new JSONArray(PLAN), 384)), Printer.got.toByteArray());
    }
}
