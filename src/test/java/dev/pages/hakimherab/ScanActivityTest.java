/*
 * Runs ScanActivity under Robolectric with a shadow Camera whose takePicture stops the preview and
 * delivers a prepared JPEG. frame and jpeg build camera data holding a QR code drawn with ZXing.
 * feed passes one frame to onPreviewFrame and waits until the read it starts has finished. The
 * tests cover live scanning, where an unknown code must be read twice and a code listed in the
 * known extra is accepted at once. They also cover the still picture taken after autofocus, the
 * return to live scanning after a picture with no code, the camera reopening after stop and
 * restart, and the manual-entry button. open must come before any feed, since it supplies the
 * preview surface.
 */
package dev.pages.hakimherab;

import static org.junit.Assert.*;
import static dev.pages.hakimherab.Bridge.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScanActivityTest.ShotCamera.class)
public class ScanActivityTest {
    /** The device's side of takePicture: the preview stops and the JPEG taken is handed over. */
    @Implements(Camera.class)
    public static class ShotCamera extends ShadowCamera {
        /**
         * Static, so each test sets the bytes before a shot; they go to the JPEG callback
         * unchanged.
         */
        static byte[] picture;
        @RealObject Camera real;
        @Implementation protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw,
                                                   Camera.PictureCallback jpeg) {
            // The preview is stopped first, so a test can check that the activity starts it again.
            stopPreview();
            // real, injected by @RealObject, is the Camera itself, passed back as the callback's
            // camera.
            jpeg.onPictureTaken(picture, real);
        }
    }

    /**
     * The preview size given to onSurfaceTextureAvailable and used to lay out every frame.
     */
    static final int W = 640, H = 480;

    static BitMatrix qr(String text, int size) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    }

    /** A preview frame (NV21) holding a QR code in the sensor's left strip, which decode's crop leaves out. */
    static byte[] frame(String text) throws Exception {
        // NV21 size: W*H luma bytes plus half as many chroma bytes, 640*480*3/2 = 460800.
        byte[] f = new byte[W * H * 3 / 2];
        // 0xff in every byte makes the luma plane white.
        java.util.Arrays.fill(f, (byte) 0xff);
        BitMatrix m = qr(text, 130);
        for (int y = 0; y < 130; y++)
            for (int x = 0; x < 130; x++)
                if (m.get(x, y)) f[(170 + y) * W + 10 + x] = 0;
        return f;
    }

    static byte[] jpeg(String text) throws Exception {
        // A white 400 by 300 picture; a null text leaves it blank for the no-code case.
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xffffffff);
        if (text != null) {
            BitMatrix m = qr(text, 200);
            for (int y = 0; y < 200; y++)
                for (int x = 0; x < 200; x++)
                    if (m.get(x, y)) b.setPixel(100 + x, 50 + y, 0xff000000);
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        return o.toByteArray();
    }

    static View find(View v, String label) {
        // Depth-first search for a Button whose text matches exactly. The first match wins, and
        // null comes back when none matches.
        if (v instanceof Button && label.equals(((Button) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        return null;
    }

    @Before public void backCamera() {
        Camera.CameraInfo ci = new Camera.CameraInfo();
        ci.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back camera mounted at 90 degrees, registered as id 0 before each test so the activity
        // has a camera to open.
        ci.orientation = 90;
        ShadowCamera.addCameraInfo(0, ci);
    }

    /** Starts the screen and gives it the preview surface, as the TextureView does on a device. */
    static ScanActivity open(String known) throws Exception {
        // setup drives create, start and resume; the known extra carries the list of accepted
        // codes.
        return open(Robolectric.buildActivity(ScanActivity.class, new Intent().putExtra("known", known)).setup());
    }

    static ScanActivity open(ActivityController<ScanActivity> c) throws Exception {
        final ScanActivity a = c.get();
        // cam may be set only after setup returns, so the test waits for it before handing over
        // the surface.
        waitFor(() -> a.cam != null);
        // Texture 0 is enough here; the W by H size matches the frames fed later.
        a.onSurfaceTextureAvailable(new SurfaceTexture(0), W, H);
        // Waits for openMs to become non-negative before any frame is fed.
        waitFor(() -> a.openMs >= 0);
        return a;
    }

    static void feed(final ScanActivity a, String text) throws Exception {
        // nReads is taken first, so a finished read can be told from one not yet counted.
        final int n = a.nReads;
        a.onPreviewFrame(frame(text), a.cam);
        // Done once no read is running and either the screen accepted a code or the count went up.
        waitFor(() -> !a.busy && (a.done || a.nReads > n));
    }

    @Test public void liveFramesNeedTwoReadsOfAnUnknownCode() throws Exception {
        ScanActivity a = open("");
        assertEquals(View.GONE, a.loadView.getVisibility());
        feed(a, "PROD-42");
        // The first read of an unknown code is only counted; the screen stays open.
        assertEquals(1, a.nReads);
        assertFalse(a.isFinishing());
        feed(a, "PROD-42");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("PROD-42", shadowOf(a).getResultIntent().getStringExtra("code"));
    }

    @Test public void aKnownCodeIsAcceptedAtOnce() throws Exception {
        ScanActivity a = open("A1, PROD-42");
        feed(a, "PROD-42");
        assertTrue(a.isFinishing());
        assertEquals("PROD-42", shadowOf(a).getResultIntent().getStringExtra("code"));
    }

    @Test public void captureAndReadReadsTheStillPicture() throws Exception {
        ScanActivity a = open("");
        ShotCamera.picture = jpeg("STILL-7");
        find(a.getWindow().getDecorView(), "التقاط وقراءة").performClick();
        // shooting is set at once, but the picture is taken only after the autofocus callback
        // below.
        assertTrue(a.shooting);
        ((ShadowCamera) Shadow.extract(a.cam)).invokeAutoFocusCallback(true, a.cam);
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("STILL-7", shadowOf(a).getResultIntent().getStringExtra("code"));
    }

    @Test public void aStillPictureWithNoCodeResumesLiveScanning() throws Exception {
        final ScanActivity a = open("");
        ShotCamera.picture = jpeg(null);
        a.shoot();
        ((ShadowCamera) Shadow.extract(a.cam)).invokeAutoFocusCallback(true, a.cam);
        final String nothing = "ما انقرأ الكود من الصورة، جرّب مرة ثانية";
        waitFor(() -> nothing.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(nothing, ShadowToast.getTextOfLatestToast());
        assertFalse(a.shooting);
        assertFalse(a.isFinishing());
        assertTrue(((ShadowCamera) Shadow.extract(a.cam)).isPreviewing());
        // The failed still attempt leaves nTries at 2.
        assertEquals(2, a.nTries);
        feed(a, "PROD-42");
        // Live scanning works again: the fed frame is read and counted once.
        assertEquals(1, a.nReads);
    }

    @Test public void comingBackToTheScreenReopensTheCamera() throws Exception {
        ActivityController<ScanActivity> c = Robolectric.buildActivity(ScanActivity.class, new Intent()).setup();
        final ScanActivity a = open(c);
        // Pausing and stopping releases the camera, leaving cam null.
        c.pause().stop();
        assertNull(a.cam);
        c.restart().resume();
        // Restart reopens the camera and the preview without another surface callback.
        waitFor(() -> a.cam != null && ((ShadowCamera) Shadow.extract(a.cam)).isPreviewing());
        assertNotNull(a.cam);
        assertTrue(((ShadowCamera) Shadow.extract(a.cam)).isPreviewing());
        feed(a, "PROD-42");
        // Two reads are needed, because this screen was built with no known extra.
        feed(a, "PROD-42");
        assertEquals("PROD-42", shadowOf(a).getResultIntent().getStringExtra("code"));
    }

    @Test public void typingTheCodeAsksForManualEntry() throws Exception {
        ScanActivity a = open("");
        find(a.getWindow().getDecorView(), "كتابة الكود").performClick();
        assertTrue(a.isFinishing());
        // The manual button finishes the screen with a manual flag and no code.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("manual", false));
    }
}
