/*
 * Static, stateless entry points that return strings instead of throwing. list reports paired
 * devices as JSON. print chains render and escpos before it opens a socket, so a malformed plan
 * fails before any Bluetooth work. render's width must be a multiple of 8, because escpos packs 8
 * pixels per byte and drops any remainder.
 */
package dev.pages.hakimherab;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Bluetooth receipt printing: a print plan ({@code [{k:...},...]}) is rendered
 * to a white bitmap, converted to ESC/POS GS v 0 raster blocks framed by
 * ESC @ … ESC d, and sent over an RFCOMM socket in 512-byte chunks.
 */
public class BtPrint {

    /**
     * Returns {"list":[{"n":name,"a":address},...]} for bonded devices, or {"err":...} when there
     * is no adapter, it is off, or a call throws; a null device name falls back to the address.
     */
    static String list() {
        org.json.JSONArray a = new org.json.JSONArray();
        try {
            BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
            if (ad == null) return "{\"err\":\"no_bt\"}";
            if (!ad.isEnabled()) return "{\"err\":\"off\"}";
            for (BluetoothDevice d : ad.getBondedDevices()) {
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("n", d.getName() == null ? d.getAddress() : d.getName());
                o.put("a", d.getAddress());
                a.put(o);
            }
            org.json.JSONObject r = new org.json.JSONObject();
            r.put("list", a);
            return r.toString();
        } catch (Throwable t) {
            // Double quotes in the message are blanked so the hand-built JSON stays parseable; a
            // null message becomes the text "null".
            return "{\"err\":\"" + String.valueOf(t.getMessage()).replace('"', ' ') + "\"}";
        }
    }

    /**
     * Works in two passes. The first walks the plan to fix each element's top y and build its
     * layout, so the total height is known. The second allocates the bitmap and draws. Plan
     * entries: sep is a dashed line, feed is n blank 12 px steps, row puts text l on the left and
     * wraps r to its right, and anything else is text s aligned by a.
     */
    static android.graphics.Bitmap render(Context ctx, org.json.JSONArray plan, int width) throws Exception {
        android.graphics.Typeface med = android.graphics.Typeface.createFromAsset(ctx.getAssets(), "fonts/IBMPlexSansArabic-Medium.ttf");
        android.graphics.Typeface bold = android.graphics.Typeface.createFromAsset(ctx.getAssets(), "fonts/IBMPlexSansArabic-Bold.ttf");
        java.util.ArrayList<Object[]> L = new java.util.ArrayList<Object[]>();
        int y = 8;
        for (int i = 0; i < plan.length(); i++) {
            org.json.JSONObject n = plan.getJSONObject(i);
            String k = n.optString("k");
            if (k.equals("sep")) { L.add(new Object[]{"sep", y + 4}); y += 12; continue; }
            if (k.equals("feed")) { y += 12 * n.optInt("n", 1); continue; }
            int z = n.optInt("z", 1);
            boolean b = n.optInt("b", 0) == 1;
            android.text.TextPaint p = new android.text.TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            p.setColor(0xff000000);
            p.setTypeface(b ? bold : med);
            // Size code z is 3 for 44 px, 2 for 34 px, and any other value for 24 px.
            p.setTextSize(z == 3 ? 44f : z == 2 ? 34f : 24f);
            if (k.equals("row")) {
                String l = n.optString("l"), r = n.optString("r");
                // The right column gets the width the left text leaves, minus a 14 px gap, but
                // never less than 40 px; e.g. width 384 with left text measuring 100 gives rw 270,
                // drawn from x = 114.
                int rw = (int) (width - p.measureText(l) - 14f);
                // The leading U+200F right-to-left mark makes the paragraph right-to-left, so
                // ALIGN_NORMAL places the text at the right edge.
                android.text.StaticLayout sl = new android.text.StaticLayout(
                        "\u200F" + r, p, Math.max(40, rw), android.text.Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
                L.add(new Object[]{"row", y, sl, l, p, width - Math.max(40, rw)});
                y += Math.max(sl.getHeight(), (int) p.getFontSpacing()) + 4;
            } else {
                String s = n.optString("s"), a = n.optString("a", "c");
                // Because paragraphs are right-to-left, "l" needs ALIGN_OPPOSITE to land on the
                // left; "c" centers and any other value aligns right.
                android.text.Layout.Alignment al = a.equals("c") ? android.text.Layout.Alignment.ALIGN_CENTER
                        : a.equals("l") ? android.text.Layout.Alignment.ALIGN_OPPOSITE : android.text.Layout.Alignment.ALIGN_NORMAL;
                android.text.StaticLayout sl = new android.text.StaticLayout(
                        "\u200F" + s, p, width, al, 1f, 0f, false);
                L.add(new Object[]{"t", y, sl});
                y += sl.getHeight() + 4;
            }
        }
        int h = y + 16;
        // The bitmap has 16 px of padding below the last element and is never shorter than 40 px.
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(width, Math.max(h, 40), android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(bm);
        c.drawColor(0xffffffff); // pure white: keeps the 1-bit conversion crisp
        android.graphics.Paint dash = new android.graphics.Paint();
        dash.setColor(0xff000000);
        dash.setStrokeWidth(2f);
        dash.setPathEffect(new android.graphics.DashPathEffect(new float[]{6, 4}, 0));
        for (Object[] o : L) {
            String k = (String) o[0];
            int top = (int) o[1];
            if (k.equals("sep")) { c.drawLine(0, top, width, top, dash); continue; }
            if (k.equals("t")) {
                c.save();
                c.translate(0, top);
                ((android.text.StaticLayout) o[2]).draw(c);
                c.restore();
                continue;
            }
            android.text.StaticLayout sl = (android.text.StaticLayout) o[2];
            android.text.TextPaint p = (android.text.TextPaint) o[4];
            c.save();
            c.translate((int) o[5], top);
            sl.draw(c);
            c.restore();
            // drawText takes a baseline, so subtracting the negative ascent puts the left text's
            // top at the row top, level with the right column's first line.
            c.drawText((String) o[3], 0, top - p.ascent(), p);
        }
        return bm;
    }

    /** Threshold ESC/POS raster: GS v 0 blocks of up to 200 rows, MSB = leftmost pixel. */
    static byte[] escpos(android.graphics.Bitmap bm) throws Exception {
        int w = bm.getWidth(), h = bm.getHeight(), bytes = w / 8;
        int[] px = new int[w * h];
        bm.getPixels(px, 0, w, 0, 0, w, h);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(new byte[]{0x1B, 0x40}); // ESC @
        for (int top = 0; top < h; top += 200) { // chunk by height
            int rows = Math.min(200, h - top);
            out.write(new byte[]{0x1D, 0x76, 0x30, 0x00,
                    (byte) (bytes & 0xff), (byte) (bytes >> 8), (byte) (rows & 0xff), (byte) (rows >> 8)});
            byte[] data = new byte[bytes * rows];
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < w; x++) {
                    int p = px[(top + y) * w + x];
                    // Integer luma weights are 30/59/11 percent; anything under 150 prints black.
                    int gray = (((p >> 16) & 0xff) * 30 + ((p >> 8) & 0xff) * 59 + (p & 0xff) * 11) / 100;
                    if (gray < 150) data[y * bytes + (x >> 3)] |= (byte) (0x80 >> (x & 7));
                }
            }
            out.write(data);
        }
        out.write(new byte[]{0x1B, 0x64, 0x05}); // ESC d 5: feed 5 lines
        return out.toByteArray();
    }

    /**
     * Returns "ok" or an error string and never throws; the socket is closed in finally on every
     * path.
     */
    static String print(Context ctx, String addr, int paperMm, String planJson) {
        android.bluetooth.BluetoothSocket sock = null;
        try {
            // Rounds paperMm down to a multiple of 8; e.g. 576 stays 576, while 200 stays 200 but
            // falls under 256 and so becomes 384.
            int width = (paperMm / 8) * 8;
            if (width < 256) width = 384; // 58mm
            byte[] job = escpos(render(ctx, new org.json.JSONArray(planJson), width));
            BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
            if (ad == null || !ad.isEnabled()) return "\u0627\u0644\u0628\u0644\u0648\u062A\u0648\u062B \u0645\u0637\u0641\u064A";
            BluetoothDevice dev = ad.getRemoteDevice(addr);
            ad.cancelDiscovery();
            try { // SPP service record first, reflective channel-1 socket as fallback
                sock = dev.createRfcommSocketToServiceRecord(
                        java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                sock.connect();
            } catch (Throwable e) {
                // The failed socket is closed before the fallback; if the fallback also fails, the
                // error reaches the outer catch.
                if (sock != null) try { sock.close(); } catch (Throwable ig) {}
                sock = (android.bluetooth.BluetoothSocket) dev.getClass()
                        .getMethod("createRfcommSocket", int.class).invoke(dev, 1);
                sock.connect();
            }
            java.io.OutputStream os = sock.getOutputStream();
            // Each small write is flushed and followed by a 25 ms pause, so the printer is never
            // handed the whole job at once.
            for (int i = 0; i < job.length; i += 512) { // send in 512-byte chunks
                os.write(job, i, Math.min(512, job.length - i));
                os.flush();
                Thread.sleep(25);
            }
            Thread.sleep(800); // wait before closing the socket
            return "ok";
        } catch (Throwable t) {
            return "\u062A\u0639\u0630\u0631 \u0627\u0644\u0637\u0628\u0627\u0639\u0629: "
                    + (t.getMessage() == null ? t.toString() : t.getMessage());
        } finally {
            if (sock != null) try { sock.close(); } catch (Throwable ig) {}
        }
    }
}
