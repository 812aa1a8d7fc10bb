/*
 * Wraps a fake camera frame in an MlImage for each of several formats. For each one it checks the
 * reported format and storage type, that extraction returns the same frame, and that closing the
 * MlImage closes the frame.
 */
package com.google.android.odml.image;

import static org.junit.Assert.*;

import android.media.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An MlImage of a camera image runs through the project's zzi. */
@RunWith(RobolectricTestRunner.class)
public class MlImageTest {
    /**
     * A minimal Image with a fixed 640 by 480 size and no planes; closed records whether close
     * reached it.
     */
    static class Frame extends Image {
        final int format;
        boolean closed;
        Frame(int format) { this.format = format; }
        @Override public int getFormat() { return format; }
        @Override public int getWidth() { return 640; }
        @Override public int getHeight() { return 480; }
        @Override public long getTimestamp() { return 1; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return new Plane[0]; }
        @Override public void close() { closed = true; }
    }

    @Test public void mapsTheFormatKeepsTheImageAndClosesIt() {
        // Each pair is the frame's Image format and the format the MlImage is expected to report
        // for it.
        int[][] formats = {{35, 7}, {256, 9}, {42, 1}, {41, 2}, {17, 0}};
        for (int[] f : formats) {
            Frame img = new Frame(f[0]);
            MlImage m = new MediaMlImageBuilder(img).build();
            ImageProperties p = m.getContainedImageProperties().get(0);
            assertEquals("format " + f[0], f[1], p.getImageFormat());
            assertEquals(3, p.getStorageType());
            assertSame(img, MediaImageExtractor.extract(m));
            m.close();
            assertTrue(img.closed);
        }
    }
}
