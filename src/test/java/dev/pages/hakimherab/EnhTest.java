/*
 * Pins the behaviour of Enh's upscale, crop, rotate and sharpen helpers on tiny grayscale arrays
 * with known answers.
 */
package dev.pages.hakimherab;

import static org.junit.Assert.*;

import org.junit.Test;

/** The grayscale helpers that the scanner's second pass rests on. */
public class EnhTest {
    @Test public void upCropRotateAndSharpenKeepTheirRules() {
        byte[] g = {0, 100, (byte) 200, (byte) 255};
        assertSame(g, Enh.up(g, 2, 2, 1));
        // Doubling a 2 by 2 image gives 16 bytes; the first row runs 0, 25, 75, 100 between the
        // two top pixels, and the far corner keeps 255.
        byte[] u = Enh.up(g, 2, 2, 2);
        assertArrayEquals(new byte[]{0, 25, 75, 100}, java.util.Arrays.copyOf(u, 4));
        assertEquals((byte) 255, u[15]);

        byte[] p = new byte[12];
        for (int i = 0; i < 12; i++) p[i] = (byte) i;
        // p is 4 wide and 3 high, holding 0 to 11, so the 2 by 2 box at x 1, y 1 takes indices 5,
        // 6, 9 and 10.
        assertArrayEquals(new byte[]{5, 6, 9, 10}, Enh.crop(p, 4, 1, 1, 2, 2));

        byte[] black = new byte[25];
        assertSame(black, Enh.rotate(black, 5, 5, 0));
        byte[] r = Enh.rotate(black, 5, 5, 45);
        // Turning by 45 degrees fills the corner, which has no source pixel, with white, while the
        // centre stays black.
        assertEquals((byte) 0xFF, r[0]);
        assertEquals(0, r[12]);

        byte[] flat = new byte[64 * 64];
        java.util.Arrays.fill(flat, (byte) 128);
        for (byte b : Enh.sharpen(flat, 64, 64, 8, 1.5f)) assertEquals(0, b);
        byte[] ramp = new byte[64 * 64];
        for (int i = 0; i < ramp.length; i++) ramp[i] = (byte) (50 + i % 64);
        int min = 255, max = 0;
        for (byte b : Enh.sharpen(ramp, 64, 64, 8, 1.5f)) { min = Math.min(min, b & 0xff); max = Math.max(max, b & 0xff); }
        assertEquals(0, min);
        assertEquals(255, max);
    }
}
