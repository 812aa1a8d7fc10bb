/*
 * Static helpers that transform grayscale buffers with one byte per pixel. Each returns a new
 * array, except that up with sc 1 and rotate with 0 degrees return the input itself. crop, rotate,
 * up and sharpen each take and return the same packed layout with explicit dimensions, so their
 * outputs can feed one another. boxH and boxV are the int-array blur passes used by sharpen.
 */
package dev.pages.hakimherab;

/**
 * Grayscale image helpers on tightly packed buffers, one byte per pixel,
 * indexed by plain width/height (not stride-aware).
 */
public class Enh {

    /** Bilinear upscale of a gw×gh buffer by the integer factor sc. */
    static byte[] up(byte[] in, int gw, int gh, int sc) {
        if (sc == 1) return in;
        int dw = gw * sc, dh = gh * sc;
        byte[] d = new byte[dw * dh];
        for (int y = 0; y < dh; y++) {
            // Maps each output pixel center back into the source; e.g. with sc 2 and y 0, fy is
            // −0.25, so y0 becomes −1 and is clamped to 0, y1 is 0 and fy is 0.75. y1 is capped at
            // gh−1 at the bottom edge.
            float fy = (y + .5f) / sc - .5f; int y0 = (int) Math.floor(fy), y1 = Math.min(gh - 1, y0 + 1); fy -= y0; if (y0 < 0) y0 = 0;
            for (int x = 0; x < dw; x++) {
                float fx = (x + .5f) / sc - .5f; int x0 = (int) Math.floor(fx), x1 = Math.min(gw - 1, x0 + 1); fx -= x0; if (x0 < 0) x0 = 0;
                float v = (in[y0 * gw + x0] & 0xff) * (1 - fx) + (in[y0 * gw + x1] & 0xff) * fx;
                float v2 = (in[y1 * gw + x0] & 0xff) * (1 - fx) + (in[y1 * gw + x1] & 0xff) * fx;
                d[y * dw + x] = (byte) (v * (1 - fy) + v2 * fy + .5f);
            }
        }
        return d;
    }

    /** Separable box blur passes (horizontal / vertical): running sum over a
     *  {@code 2r+1} window with edges clamped. */
    static void boxH(int[] src, int[] dst, int w, int h, int r) {
        for (int y = 0; y < h; y++) {
            int base = y * w;
            long s = 0;
            // Primes the sum with the window centered on x=0, counting clamped edge pixels more
            // than once. Each step then adds the entering pixel and removes the leaving one, so
            // each row costs O(w) whatever r is.
            for (int x = -r; x <= r; x++) s += src[base + (x < 0 ? 0 : x > w - 1 ? w - 1 : x)];
            for (int x = 0; x < w; x++) {
                dst[base + x] = (int) (s / (2 * r + 1));
                s += src[base + (x + r + 1 > w - 1 ? w - 1 : x + r + 1)]
                        - src[base + (x - r < 0 ? 0 : x - r)];
            }
        }
    }
    static void boxV(int[] src, int[] dst, int w, int h, int r) {
        for (int x = 0; x < w; x++) {
            long s = 0;
            for (int y = -r; y <= r; y++) s += src[(y < 0 ? 0 : y > h - 1 ? h - 1 : y) * w + x];
            for (int y = 0; y < h; y++) {
                dst[y * w + x] = (int) (s / (2 * r + 1));
                s += src[(y + r + 1 > h - 1 ? h - 1 : y + r + 1) * w + x]
                        - src[(y - r < 0 ? 0 : y - r) * w + x];
            }
        }
    }

    /** Unsharp mask against a twice-applied box blur, then a contrast stretch
     *  that clips 2% of the pixels at each end of the histogram (spread kept
     *  at least 10 levels). */
    static byte[] sharpen(byte[] in, int w, int h, int r, float amt) {
        int N = w * h;
        int[] src = new int[N], a = new int[N], b = new int[N];
        for (int i = 0; i < N; i++) src[i] = in[i] & 0xff;
        // Two horizontal-then-vertical rounds give a smoother blur; a and b are reused as scratch
        // space, and the final result is in b.
        boxH(src, a, w, h, r); boxV(a, b, w, h, r); boxH(b, a, w, h, r); boxV(a, b, w, h, r);
        int[] sh = new int[N], hist = new int[256];
        for (int i = 0; i < N; i++) {
            // amt scales the difference from the blur; e.g. src 100, blur 90 and amt 1.5 give 115.
            int v = Math.max(0, Math.min(255, Math.round(src[i] + amt * (src[i] - b[i]))));
            sh[i] = v; hist[v]++;
        }
        // lo is 2% of N. L is the first level where the cumulative count exceeds lo, and H is
        // found the same way from the top.
        int lo = N / 50, acc = 0, L = 0;
        while (L < 256) { acc += hist[L]; if (acc > lo) break; L++; }
        if (L >= 256) L = 0;
        acc = 0; int H = 255;
        while (H >= 0) { acc += hist[H]; if (acc > lo) break; H--; }
        if (H < 0) H = 255;
        // Keeps the stretch divisor nonzero; e.g. a flat image with L = H = 128 is stretched over
        // 128..138 with factor 255/10.
        if (H - L < 10) H = L + 10;
        byte[] out = new byte[N];
        for (int i = 0; i < N; i++) out[i] = (byte) Math.max(0, Math.min(255, (sh[i] - L) * 255 / (H - L)));
        return out;
    }

    /** Copies the {@code w}×{@code h} window at ({@code x0},{@code y0}) out of a
     *  {@code gw}-wide grayscale plane, tightly packed. */
    static byte[] crop(byte[] gr, int gw, int x0, int y0, int w, int h) {
        byte[] o = new byte[w * h];
        for (int y = 0; y < h; y++)
            System.arraycopy(gr, (y0 + y) * gw + x0, o, y * w, w);
        return o;
    }

    /** Rotates a grayscale buffer by {@code deg} degrees about its center using
     *  inverse mapping and bilinear sampling; pixels that map outside the
     *  source are filled white (0xFF). */
    static byte[] rotate(byte[] gr, int w, int h, double deg) {
        if (deg == 0) return gr;
        double rad = Math.toRadians(deg), ca = Math.cos(rad), sa = Math.sin(rad);
        double ox = w / 2.0, oy = h / 2.0;
        byte[] o = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                double dx = x - ox, dy = y - oy;
                // Rotating the offset from the center in reverse gives the source point that each
                // output pixel samples.
                double sx = ca * dx + sa * dy + ox, sy = -sa * dx + ca * dy + oy;
                int nx = (int) Math.floor(sx), ny = (int) Math.floor(sy);
                // The last row and column count as outside as well, because the 2x2 blend reads
                // nx+1 and ny+1.
                if (nx < 0 || ny < 0 || nx >= w - 1 || ny >= h - 1) o[y * w + x] = (byte) 0xFF;
                else { // bilinear 2x2 blend
                    double fx = sx - nx, fy = sy - ny;
                    int i00 = gr[ny * w + nx] & 0xFF, i10 = gr[ny * w + nx + 1] & 0xFF,
                        i01 = gr[(ny + 1) * w + nx] & 0xFF, i11 = gr[(ny + 1) * w + nx + 1] & 0xFF;
                    double top = i00 * (1 - fx) + i10 * fx;
                    double v = top * (1 - fy) + (i01 * (1 - fx) + i11 * fx) * fy;
                    o[y * w + x] = (byte) (int) (v + .5);
                }
            }
        return o;
    }
}
