/*
 * Runs a full-screen camera preview that reads barcodes from live frames and returns the text to
 * the caller as the "code" extra, or a "manual" flag when the user chooses to type the code
 * instead. Opening the camera runs on the "cam" handler thread in two stages: openStage1 opens and
 * configures the camera, and openStage2 binds it to the TextureView surface once both exist,
 * whichever arrives last triggering it. Preview frames go one at a time from onPreviewFrame to a
 * "dec" thread, where decode rotates, crops, enhances and mirrors the luminance plane and tries
 * ZXing on each variant. Reads pass through vote, and finishWith ends the activity once; the
 * volatile flags done, busy and shooting coordinate the three threads, and rel tears everything
 * down.
 */
package dev.pages.hakimherab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as its own surface listener and preview callback, so both the TextureView lifecycle and
 * every camera frame land in this object.
 */
public class ScanActivity extends Activity implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {
    TextureView textureView;
    /**
     * Set on the UI thread when the texture appears and read on the cam thread by openStage2,
     * hence volatile; null until then.
     */
    volatile SurfaceTexture surfaceTexture;
    /**
     * Opened and released on the cam thread but read on the UI thread by the zoom, torch and focus
     * actions; null whenever no camera is open.
     */
    volatile Camera cam;
    int cameraId = 0;
    /**
     * Sensor mounting angle from CameraInfo, refreshed in openStage1; rotC adds its extra flip
     * only when this is 270.
     */
    int cameraOrientation = 90;
    int previewWidth, previewHeight;
    /**
     * done is set once by finishWith and stops all further decoding; shooting blocks preview
     * decoding and autofocus while a still picture is pending; busy keeps at most one preview
     * frame queued on the decode thread.
     */
    volatile boolean done, shooting, busy;
    boolean torchOn = false, front = false;
    MultiFormatReader reader;
    HandlerThread decodeThread, camThread;
    Handler decodeHandler, camHandler;
    /**
     * Incremented per dispatched frame; its parity and its half select the binarizer, sharpening
     * strength and tilt angle in decode, so consecutive frames try different variants.
     */
    int frameSeq;
    long lastDebugUpdate, lastTimestamp, last;
    volatile int nFrames, nReads, nTries;
    int zoomIndex = 0;
    List<Integer> zoomRatios;
    TextView zoomView, debugView;
    /**
     * Milliseconds from onCreate to preview start, shown in the debug line; stays -1 until a
     * preview starts.
     */
    volatile int openMs = -1;
    long launchTime;
    View loadView;
    volatile String lastRead = "-", lastErr = "-";
    volatile boolean camReady;
    /**
     * Codes passed in the comma-separated "known" extra; a read matching one is accepted on its
     * first hit.
     */
    HashSet<String> knownSet = new HashSet<String>();
    /**
     * Keyed by code text: element 0 is the read count and element 1 the time the current 4-second
     * window began.
     */
    final ConcurrentHashMap<String, long[]> votes = new ConcurrentHashMap<String, long[]>();
    /**
     * Keeps openStage1 from applying the "front" intent extra again, so a camera chosen by
     * switchCam is not overridden on reopen.
     */
    boolean probed = false;
    String lastText;

    Button btn(String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        return button;
    }
    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        FrameLayout root = new FrameLayout(this);
        textureView = new TextureView(this);
        textureView.setSurfaceTextureListener(this);
        root.addView(textureView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // A tap runs a single focus pass; af(false) schedules no repeats.
        textureView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                af(false);
            }
        });
        View box = new View(this);
        GradientDrawable g = new GradientDrawable();
        g.setStroke(6, 0xFFD4A64A);
        g.setCornerRadius(24);
        g.setColor(0x00000000);
        box.setBackground(g);
        DisplayMetrics display = getResources().getDisplayMetrics();
        int width = display.widthPixels;
        // The box is three quarters of the screen width wide and half of it tall, e.g. 810 x 540
        // on a 1080-pixel-wide screen; it only guides the user, since decode chooses its own crop.
        root.addView(box, new FrameLayout.LayoutParams( width * 3 / 4, width / 2, Gravity.CENTER));
        TextView hint = new TextView(this);
        hint.setText("وجّه الباركود داخل الإطار. المس الشاشة للتركيز. إذا ما انقرأ اضغط \"التقاط وقراءة\"");
        hint.setTextColor(0xFFFFFFFF);
        hint.setTextSize(15f);
        hint.setGravity(Gravity.CENTER);
        hint.setBackgroundColor(0x88000000);
        hint.setPadding(20, 20, 20, 20);
        root.addView(hint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        zoomView = new TextView(this);
        zoomView.setTextColor(0xFFD4A64A);
        zoomView.setTextSize(16f);
        zoomView.setGravity(Gravity.CENTER);
        zoomView.setBackgroundColor(0x88000000);
        zoomView.setPadding(16, 6, 16, 6);
        FrameLayout.LayoutParams zlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        zlp.bottomMargin = 230;
        root.addView(zoomView, zlp);
        debugView = new TextView(this);
        debugView.setTextColor(0xFF9CFF9C);
        debugView.setTextSize(11f);
        debugView.setBackgroundColor(0x99000000);
        debugView.setPadding(10, 4, 10, 4);
        debugView.setText("debug");
        debugView.setVisibility(View.GONE);
        FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        dlp.bottomMargin = 0;
        root.addView(debugView, dlp);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout zoomRow = new LinearLayout(this);
        zoomRow.setGravity(Gravity.CENTER);
        zoomRow.addView(btn("  −  ", new View.OnClickListener() {
            public void onClick(View v) {
                zoom(-1);
            }
        }));

        zoomRow.addView(btn("التقاط وقراءة", new View.OnClickListener() {
            public void onClick(View v) {
                shoot();
            }
        }));
        zoomRow.addView(btn("  +  ", new View.OnClickListener() {
            public void onClick(View v) {
                zoom(1);
            }
        }));
        LinearLayout infoRow = new LinearLayout(this);
        infoRow.setGravity(Gravity.CENTER);

        infoRow.addView(btn("كشاف", new View.OnClickListener() {
            public void onClick(View v) {
                toggleTorch();
            }
        }));
        infoRow.addView(btn("تبديل الكاميرا", new View.OnClickListener() {
            public void onClick(View v) {
                switchCam();
            }
        }));
        infoRow.addView(btn("كتابة الكود", new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("manual", true);
                // The result code is RESULT_CANCELED, so a caller has to check the "manual" extra
                // rather than the result code to tell this apart from a cancel.
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        }));
        infoRow.addView(btn("إلغاء", new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        }));
        panel.addView(zoomRow);
        panel.addView(infoRow);
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        plp.bottomMargin = 40;
        root.addView(panel, plp);
        setContentView(root);
        String keys = getIntent().getStringExtra("known");
        if (keys != null) {
            // Empty pieces between commas are skipped and the rest trimmed, so "a, b,,c" yields a,
            // b and c.
            for (String k : keys.split(",")) {
                if (k.length() > 0) {
                    knownSet.add(k.trim());
                }
            }
        }
        // One reader serves every decode attempt; tryLum resets it after each use, and in this
        // class it is only used from the decode thread.
        reader = new MultiFormatReader();
        EnumMap<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // TRY_HARDER and ALSO_INVERTED trade speed for catching low-contrast and light-on-dark
        // codes; POSSIBLE_FORMATS below limits the reader to the listed formats.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.ALSO_INVERTED, Boolean.TRUE);
        ArrayList<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        formats.add(BarcodeFormat.QR_CODE);
        formats.add(BarcodeFormat.EAN_13);
        formats.add(BarcodeFormat.EAN_8);
        formats.add(BarcodeFormat.UPC_A);
        formats.add(BarcodeFormat.UPC_E);
        formats.add(BarcodeFormat.CODE_128);
        formats.add(BarcodeFormat.CODE_39);
        formats.add(BarcodeFormat.ITF);
        formats.add(BarcodeFormat.CODABAR);
        formats.add(BarcodeFormat.DATA_MATRIX);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);
        launchTime = System.currentTimeMillis();
        TextView sp = new TextView(this);
        sp.setText("جارٍ تشغيل الكاميرا…");
        sp.setTextColor(0xFFFFFFFF);
        sp.setTextSize(17f);
        sp.setGravity(Gravity.CENTER);
        sp.setBackgroundColor(0xB0000000);
        loadView = sp;
        // The loading overlay is added last so it covers the preview and buttons until openStage2
        // hides it.
        root.addView(sp, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Opening a camera can block, so it runs on its own looper instead of the UI thread.
        camThread = new HandlerThread("cam");
        camThread.start();
        camHandler = new Handler(camThread.getLooper());
        camHandler.post(new Runnable() {
            public void run() {
                openStage1();
            }
        });
    }
    /**
     * The surface may arrive before or after the camera opens; poke lets the cam thread finish
     * whichever stage is still pending.
     */
    @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
        surfaceTexture = st;
        poke();
    }
    void poke() {
        // After rel clears camHandler this returns, so a late surface callback cannot start a
        // camera stage.
        if (camHandler == null) {
            return;
        }
        camHandler.post(new Runnable() {
            public void run() {
                if (cam != null) {
                    openStage2();
                } else {
                    openStage1();
                }
            }
        });
    }
    /**
     * Picks the first camera facing away from the current side and reopens on the cam thread; when
     * none exists the current camera stays open. votes is cleared so reads from the old camera do
     * not count toward the new one, and probed is set so openStage1 keeps this choice.
     */
    void switchCam() {
        torchOn = false;
        int count = Camera.getNumberOfCameras();
        int want = front ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        int pick = -1;
        for (int i = 0; i < count; i++) {
            Camera.CameraInfo ci = new Camera.CameraInfo();
            Camera.getCameraInfo(i, ci);
            if (ci.facing == want) {
                pick = i;
                break;
            }
        }
        if (pick < 0) {
            Toast.makeText(this, "لا توجد كاميرا أخرى", Toast.LENGTH_SHORT).show();
            return;
        }
        cameraId = pick;
        probed = true;
        votes.clear();
        camReady = false;
        if (loadView != null) {
            loadView.setVisibility(View.VISIBLE);
        }
        final Handler camHandler = this.camHandler;
        if (camHandler != null) {
            camHandler.post(new Runnable() {
                public void run() {
                    // Release and reopen run as one task, so no other cam-thread task runs between
                    // them.
                    relCamOnly();
                    openStage1();
                }
            });
        }
    }
    /**
     * Releases only the camera and keeps both handler threads alive for a reopen; release errors
     * are swallowed and cam is cleared either way.
     */
    void relCamOnly() {
        camReady = false;
        if (cam != null) {
            try {
                cam.setPreviewCallback(null);
                cam.stopPreview();
                cam.release();
            } catch (Exception e) {

            }
            cam = null;
        }
    }
    /**
     * With a camera already open it only retries binding the preview, and after done it does
     * nothing. Otherwise it opens cameraId and configures it. On any failure the camera is
     * released and the user is told; only a rear-camera failure ends the activity, so a
     * front-camera user can still switch.
     */
    void openStage1() {
        if (cam != null || done) {
            if (cam != null && surfaceTexture != null) {
                openStage2();
            }
            return;
        }
        if (!probed) {
            // Applied only on the first call; if no front camera exists, cameraId stays at 0.
            boolean wantFront = getIntent().getBooleanExtra("front", false);
            if (wantFront) {
                probed = true;
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.CameraInfo ci = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, ci);
                    if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        cameraId = i;
                        break;
                    }
                }
            }
            probed = true;
        }
        Camera opened;
        try {
            // front follows the camera being opened even if it fails, so a failed front camera
            // leaves the activity open for a switch back.
            Camera.CameraInfo ci = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, ci);
            front = (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
            opened = Camera.open(cameraId);
            if (camThread == null) {
                // Activity was released while the camera was opening
                try {
                    opened.release();
                } catch (Exception ignore) {

                }
                return;
            }
            cam = opened;
            cameraOrientation = ci.orientation;
            Camera.Parameters p = cam.getParameters();
            Camera.Size bestPrev = null, bestPict = null;
            // Takes the largest preview whose width and height both fit 1280x720, e.g. among
            // 1920x1080, 1280x720 and 640x480 it picks 1280x720.
            for (Camera.Size s : p.getSupportedPreviewSizes()) {
                if (s.width <= 1280 && s.height <= 720) {
                    if (bestPrev == null || (s.width * s.height) > (bestPrev.width * bestPrev.height)) {
                        bestPrev = s;
                    }
                }
            }
            if (bestPrev != null) {
                p.setPreviewSize(bestPrev.width, bestPrev.height);
            }
            // Largest picture up to 8.5 million pixels, e.g. 3264x2448 (about 8.0 million) wins
            // over 4000x3000 (12 million).
            for (Camera.Size s : p.getSupportedPictureSizes()) {
                if ((s.width * s.height) <= 8_500_000 && (bestPict == null || (s.width * s.height) > (bestPict.width * bestPict.height))) {
                    bestPict = s;
                }
            }
            if (bestPict != null) {
                p.setPictureSize(bestPict.width, bestPict.height);
            }
            List<String> fm = p.getSupportedFocusModes();
            if (fm != null) {
                if (fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (fm.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }
            // Front-camera-only tuning; each setting has its own try, so an unsupported one does
            // not stop the rest.
            if (front) {
                try {
                    List<String> sm = p.getSupportedSceneModes();
                    if (sm != null && sm.contains(Camera.Parameters.SCENE_MODE_BARCODE)) {
                        p.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);
                    }
                } catch (Exception e) {

                }
                try {
                    List<String> fm2 = p.getSupportedFocusModes();
                    // Macro replaces the earlier choice only when continuous-picture focus is
                    // unavailable.
                    if (fm2 != null && !fm2.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        if (fm2.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                            p.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                        }
                    }
                } catch (Exception e) {

                }
                try {
                    int max = p.getMaxExposureCompensation();
                    if (max > 0) {
                        // Raises exposure to a third of the maximum, at least 1: max 12 gives 4,
                        // max 2 gives 1.
                        p.setExposureCompensation(Math.min(max, Math.max(1, max / 3)));
                    }
                } catch (Exception e) {

                }
                try {
                    if (p.isVideoStabilizationSupported()) {
                        p.setVideoStabilization(false);
                    }
                } catch (Exception e) {

                }
                try {
                    List<int[]> fps = p.getSupportedPreviewFpsRange();
                    if (fps != null && !fps.isEmpty()) {
                        // highest max fps, lowest min fps on ties
                        int[] best = fps.get(0);
                        // E.g. among [15000,30000], [30000,30000] and [7000,30000] this ends on
                        // [7000,30000].
                        for (int[] r : fps) {
                            if (r[1] > best[1] || (r[1] == best[1] && r[0] < best[0])) {
                                best = r;
                            }
                        }
                        p.setPreviewFpsRange(best[0], best[1]);
                    }
                } catch (Exception e) {

                }
            }
            // Zoom ratios are in hundredths, so 150 is 1.5x. The rear camera starts at the first
            // ratio of at least 150, or the last index if none reaches it; the front camera starts
            // at index 0. E.g. ratios 100, 120, 140, 160 give index 3.
            if (p.isZoomSupported()) {
                zoomRatios = p.getZoomRatios();
                zoomIndex = 0;
                if (!front) {
                    for (int i = 0; i < zoomRatios.size(); i++) {
                        if (zoomRatios.get(i) >= 150) {
                            zoomIndex = i;
                            break;
                        }
                        zoomIndex = i;
                    }
                }
                p.setZoom(zoomIndex);
            }
            try {
                cam.setParameters(p);
            } catch (Exception e) {
                // If the full set is rejected, a fresh set carrying only the chosen preview size
                // is applied so the preview still runs; a second failure leaves the camera's
                // defaults.
                try {
                    Camera.Parameters pb = cam.getParameters();
                    if (bestPrev != null) {
                        pb.setPreviewSize(bestPrev.width, bestPrev.height);
                    }
                    cam.setParameters(pb);
                } catch (Exception e2) {

                }
            }
            // The rear angle is fixed at 90; the front one compensates for mirroring, e.g. sensor
            // 270 gives 90 and sensor 90 gives 270.
            int disp = front ? (360 - cameraOrientation) % 360 : 90;
            cam.setDisplayOrientation(disp);
            // Reads back the size actually in effect, since the request may have been rejected;
            // decode sizes every frame from these fields.
            Camera.Size ps = cam.getParameters().getPreviewSize();
            previewWidth = ps.width;
            previewHeight = ps.height;
            camReady = true;
            if (surfaceTexture != null) {
                openStage2();
            }
            return;
        } catch (Exception e) {
            lastErr = "open " + e.getClass().getSimpleName();
            relCamOnly();
            runOnUiThread(new Runnable() {
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    Toast.makeText(ScanActivity.this, front ? "تعذر فتح الكاميرا الأمامية. جرّب تبديل الكاميرا أو اختر قوقل" : "تعذر فتح الكاميرا", Toast.LENGTH_LONG).show();
                    if (!front) {
                        finish();
                    }
                }
            });
        }
    }
    /**
     * Captures camera and surface into locals so both stay consistent during the call even if the
     * fields change. It can run more than once, from poke and from openStage1; failures are only
     * recorded in lastErr.
     */
    void openStage2() {
        Camera camera = this.cam;
        SurfaceTexture surface = this.surfaceTexture;
        if (camera == null || surface == null) {
            return;
        }
        try {
            camera.setPreviewTexture(surface);
            camera.setPreviewCallback(this);
            camera.startPreview();
            openMs = (int) (System.currentTimeMillis() - launchTime);
            runOnUiThread(new Runnable() {
                public void run() {
                    // Width and height are swapped because the sensor image is landscape while the
                    // view shows it upright.
                    fit(previewHeight, previewWidth);
                    showZoom();
                    if (loadView != null) {
                        loadView.setVisibility(View.GONE);
                    }
                    // Starts the repeating 2.5-second focus loop.
                    af(true);
                }
            });
        } catch (Exception e) {
            lastErr = "prev " + e.getClass().getSimpleName();
        }
    }
    /**
     * A failure resets torchOn to false, so the next press tries to turn the torch on again.
     */
    void toggleTorch() {
        if (cam == null) {
            return;
        }
        try {
            Camera.Parameters p = cam.getParameters();
            List<String> fm = p.getSupportedFlashModes();
            if (fm == null || !fm.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                Toast.makeText(this, "الكشاف غير متاح في هذه الكاميرا", Toast.LENGTH_SHORT).show();
                return;
            }
            torchOn = !torchOn;
            p.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            cam.setParameters(p);
        } catch (Exception e) {
            torchOn = false;
        }
    }
    void zoom(int dir) {
        if (cam == null || zoomRatios == null) {
            return;
        }
        // step to the next ratio that differs by at least 0.4x
        int cur = zoomRatios.get(zoomIndex);
        int i = zoomIndex;
        // E.g. ratios 100, 110, 130, 150, 200 going up from index 0: 110 and 130 are below 140,
        // 150 reaches it, so index 3. If no ratio reaches the gap, the loop ends at the last index
        // that way; at either end the loop does not run and the index stays.
        if (dir > 0) {
            for (int j = i + 1; j < zoomRatios.size(); j++) {
                if (zoomRatios.get(j) >= cur + 40) {
                    i = j;
                    break;
                }
                i = j;
            }
        } else {
            for (int j = i - 1; j >= 0; j--) {
                if (zoomRatios.get(j) <= cur - 40) {
                    i = j;
                    break;
                }
                i = j;
            }
        }
        i = Math.max(0, Math.min(zoomRatios.size() - 1, i));
        zoomIndex = i;
        try {
            Camera.Parameters p = cam.getParameters();
            p.setZoom(zoomIndex);
            cam.setParameters(p);
            showZoom();
        } catch (Exception e) {

        }
    }
    void showZoom() {
        if (zoomView == null || zoomRatios == null) {
            return;
        }
        // A ratio of 150 shows as 1.5x.
        zoomView.setText("التقريب " + (zoomRatios.get(zoomIndex) / 100.0) + "x");
    }
    /**
     * Center-crop scaling: the preview is scaled to cover the view keeping its aspect, expressed
     * relative to the view's own stretched mapping. E.g. 720x1280 in a 1080x2000 view: s =
     * max(1.5, 1.5625) = 1.5625, x scale 1125/1080 ≈ 1.04, y scale 1.0, so the sides are trimmed.
     * Does nothing before the view is laid out.
     */
    void fit(int pw, int ph) {
        int vw = textureView.getWidth(), vh = textureView.getHeight();
        if (vw == 0 || vh == 0) {
            return;
        }
        float s = Math.max((float) vw / pw, (float) vh / ph);
        Matrix m = new Matrix();
        m.setScale(pw * s / vw, ph * s / vh, vw / 2f, vh / 2f);
        textureView.setTransform(m);
    }
    /**
     * Cancels any pending focus before starting a new one. With more true it re-posts itself every
     * 2.5 s; the early return skips the re-post, so the loop stops once cam is null, done is set
     * or a shot is pending.
     */
    void af(boolean more) {
        if (cam == null || done || shooting) {
            return;
        }
        try {
            cam.cancelAutoFocus();
            cam.autoFocus(new Camera.AutoFocusCallback() {
                public void onAutoFocus(boolean s, Camera c) {

                }
            });
        } catch (Exception e) {

        }
        if (more) {
            textureView.postDelayed(new Runnable() {
                public void run() {
                    af(true);
                }
            }, 2500);
        }
    }
    /**
     * Counts every frame but drops those arriving while one is still decoding, after done, or
     * during a shot, so at most one frame is ever queued. The decode thread is created on first
     * use.
     */
    @Override public void onPreviewFrame(final byte[] data, Camera camera) {
        nFrames++;
        if (done || busy || shooting) {
            return;
        }
        if (decodeHandler == null) {
            decodeThread = new HandlerThread("dec");
            decodeThread.start();
            decodeHandler = new Handler(decodeThread.getLooper());
        }
        busy = true;
        final int seq = frameSeq++;
        decodeHandler.post(new Runnable() {
            public void run() {
                try {
                    decode(data, seq);
                } finally {
                    // Cleared in finally so an exception in decode cannot stall scanning.
                    busy = false;
                }
            }
        });
    }
    /**
     * Wraps the whole buffer as luminance with no crop and decodes it; global true picks
     * GlobalHistogramBinarizer, false HybridBinarizer. Any exception, including ZXing's not-found,
     * yields null, and reset clears the reader's state for the next attempt.
     */
    Result tryLum(byte[] y, int w, int h, boolean global) {
        try {
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(y, w, h, 0, 0, w, h, false);
            BinaryBitmap bmp = new BinaryBitmap(global ? new GlobalHistogramBinarizer(src) : new HybridBinarizer(src));
            return reader.decodeWithState(bmp);
        } catch (Exception e) {
            return null;
        } finally {
            reader.reset();
        }
    }
    /**
     * Rotates a w x h plane 90° clockwise into an h x w buffer: source row r, column c lands at
     * output row c, column h-1-r. E.g. w=4, h=2: source (0,0) goes to index 1, the top-right of
     * the 2-wide result. Only the first w*h bytes are read, so trailing chroma data is ignored.
     */
    static byte[] rot(byte[] y, int w, int h) {
        byte[] out = new byte[w * h];
        for (int r = 0; r < h; r++) {
            int dc = h - 1 - r;
            int base = r * w;
            for (int c = 0; c < w; c++) {
                out[c * h + dc] = y[base + c];
            }
        }
        return out;
    }
    void updDbg() {
        long now = System.currentTimeMillis();
        // Rebuilds the debug text at most once per 300 ms and posts it to the UI thread.
        if (now - lastDebugUpdate < 300) {
            return;
        }
        lastDebugUpdate = now;
        final String s = "إطارات:" + nFrames + " محاولات:" + nTries + " قراءات:" + nReads + " آخر:" + lastRead + " خطأ:" + lastErr + " " + previewWidth + "x" + previewHeight + " فتح:" + openMs + (front ? " أمامية#" : " خلفية#") + cameraId;
        runOnUiThread(new Runnable() {
            public void run() {
                debugView.setText(s);
            }
        });
    }
    // Accepts a code after two reads within 4 s, or at once for the front camera or a known code
    void vote(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        nReads++;
        lastRead = text;
        long now = System.currentTimeMillis();
        long[] e = votes.get(text);
        // A missing or older-than-4-s entry starts a fresh window; reads at 0 s and 3 s accept,
        // but reads at 0 s and 5 s do not, since the second restarts the count at 1.
        if (e == null || now - e[1] > 4000) {
            e = new long[]{
                0, now
            };
        }
        e[0]++;
        votes.put(text, e);
        if (e[0] >= 2 || front || knownSet.contains(text)) {
            finishWith(text);
        }
    }
    // Rotates the frame upright; a 270° sensor needs an extra 180° turn
    byte[] rotC(byte[] y, int w, int h) {
        byte[] r1 = rot(y, w, h);
        if (cameraOrientation == 270) {
            int n = r1.length;
            // Reversing the whole array turns the image 180° in place, so a 270° sensor is turned
            // 270° clockwise in total.
            for (int i = 0, j = n - 1; i < j; i++, j--) {
                byte t = r1[i];
                r1[i] = r1[j];
                r1[j] = t;
            }
        }
        return r1;
    }
    /**
     * Runs on the decode thread. The first pass reads the whole upright frame, the second a
     * processed crop, the third (front camera only) the mirrored frame; it returns after any pass
     * that leads to done. nTries counts each tryLum call.
     */
    void decode(byte[] y, int seq) {
        int w = previewWidth, h = previewHeight;
        // A frame shorter than the current preview size is skipped and its length recorded.
        if (y.length < w * h) {
            lastErr = "buf " + y.length;
            return;
        }
        byte[] rot = rotC(y, w, h);
        nTries++;
        // After rotation the frame is h wide and w tall. The binarizer alternates every two
        // frames: seq 0 and 1 use Hybrid, 2 and 3 Global.
        Result rr = tryLum(rot, h, w, (seq / 2) % 2 == 1);
        if (rr != null) {
            vote(rr.getText());
        }
        if (done) {
            return;
        }
        // central band of the upright frame, enlarged, sharpened and slightly tilted
        int cw = h * 48 / 50, ch = w / 2;
        // With a 1280x720 preview the upright frame is 720x1280, so the crop starts at (14, 320)
        // and is 691x640: the middle half of the height, nearly the full width.
        int cx = h / 50, cy = w / 4;
        byte[] crop = Enh.crop(rot, h, cx, cy, cw, ch);
        // Front frames are enlarged 3x, rear ones 2x; BW and BH assume Enh.up returns a buffer U
        // times larger in each direction.
        int U = front ? 3 : 2;
        byte[] big = Enh.up(crop, cw, ch, U);
        int BW = cw * U, BH = ch * U;
        // Sharpening strength alternates each frame: 1.5 on even seq, 4 on odd.
        byte[] sh = Enh.sharpen(big, BW, BH, 8, (seq % 2 == 0) ? 1.5f : 4f);
        double[] angs = {
            0,
            -4,
            4
        };
        // Tilt cycles every two frames: seq 0-1 at 0°, 2-3 at -4°, 4-5 at 4°, then repeats.
        double ang = angs[(seq / 2) % 3];
        if (ang != 0) {
            sh = Enh.rotate(sh, BW, BH, ang);
        }
        nTries++;
        rr = tryLum(sh, BW, BH, false);
        // The global-histogram binarizer is tried only when Hybrid finds nothing.
        if (rr == null) {
            nTries++;
            rr = tryLum(sh, BW, BH, true);
        }
        if (rr != null) {
            vote(rr.getText());
        }
        if (done || !front) {
            return;
        }
        // front camera: also try the horizontally mirrored frame
        byte[] mirror = new byte[rot.length];
        // Each of the w rows of the h-wide upright frame is reversed left to right.
        for (int r = 0; r < w; r++) {
            int dc = r * h;
            for (int c = 0; c < h; c++) {
                mirror[dc + c] = rot[dc + (h - 1 - c)];
            }
        }
        nTries++;
        rr = tryLum(mirror, h, w, false);
        if (rr == null) {
            nTries++;
            rr = tryLum(mirror, h, w, true);
        }
        if (rr != null) {
            vote(rr.getText());
        }
    }
    /**
     * Sets done before posting, so later votes, frames and focus calls stop at once; the UI task
     * vibrates briefly, returns RESULT_OK with the "code" extra and closes. A vibration failure is
     * ignored so it cannot block the result.
     */
    void finishWith(String code) {
        if (done) {
            return;
        }
        done = true;
        final Intent rIntent = new Intent();
        rIntent.putExtra("code", code);
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(60);
                } catch (Throwable ignore) {

                }
                setResult(RESULT_OK, rIntent);
                finish();
            }
        });
    }
    /**
     * Focuses first, then takes a picture whatever the focus outcome, and hands the JPEG bytes to
     * stillDecode on the decode thread, creating that thread if no preview frame created it.
     * shooting is cleared here only when autoFocus or takePicture throws.
     */
    void shoot() {
        if (cam == null || shooting || done) {
            return;
        }
        shooting = true;
        Toast.makeText(this, "ثبّت الجوال...", Toast.LENGTH_SHORT).show();
        try {
            cam.autoFocus(new Camera.AutoFocusCallback() {
                public void onAutoFocus(boolean ok, Camera c) {
                    try {
                        c.takePicture(null, null, new Camera.PictureCallback() {
                            public void onPictureTaken(final byte[] data, Camera c) {
                                if (decodeHandler == null) {
                                    decodeThread = new HandlerThread("dec");
                                    decodeThread.start();
                                    decodeHandler = new Handler(decodeThread.getLooper());
                                }
                                decodeHandler.post(new Runnable() {
                                    public void run() {
                                        stillDecode(data);
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        shooting = false;
                    }
                }
            });
        } catch (Exception e) {
            shooting = false;
        }
    }
    /**
     * Runs on the decode thread. The JPEG becomes a one-byte-per-pixel luminance plane, tried with
     * Hybrid then Global; a read is accepted at once, since the user asked for this one picture.
     * When nothing is read, or the bytes do not decode, the shot ends: the preview restarts and the
     * user is told, so live scanning goes on.
     */
    void stillDecode(byte[] jpeg) {
        Bitmap bm = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bm != null) {
            int w = bm.getWidth(), h = bm.getHeight();
            int[] px = new int[w * h];
            bm.getPixels(px, 0, w, 0, 0, w, h);
            byte[] lum = new byte[w * h];
            for (int i = 0; i < px.length; i++) {
                int p = px[i];
                lum[i] = (byte) ((((p >> 16) & 0xff) * 30 + ((p >> 8) & 0xff) * 59 + (p & 0xff) * 11) / 100);
            }
            nTries++;
            Result rr = tryLum(lum, w, h, false);
            if (rr == null) {
                nTries++;
                rr = tryLum(lum, w, h, true);
            }
            if (rr != null) {
                finishWith(rr.getText());
                return;
            }
        }
        shooting = false;
        try {
            // takePicture stopped the preview, and with it the frames that live scanning reads.
            cam.startPreview();
        } catch (Exception e) {

        }
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ScanActivity.this, "ما انقرأ الكود من الصورة، جرّب مرة ثانية", Toast.LENGTH_SHORT).show();
            }
        });
    }
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        // Returning true lets TextureView release the texture; rel first detaches the camera from
        // it.
        rel();
        return true;
    }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {

    }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {

    }
    /**
     * Quits both threads before releasing the camera, which drops their pending tasks. Clearing
     * camHandler makes poke return early, and clearing camThread makes an openStage1 in progress
     * release the camera it just opened. A second call finds everything null and does nothing.
     */
    void rel() {
        camReady = false;
        if (camThread != null) {
            camThread.quit();
            camThread = null;
            camHandler = null;
        }
        if (decodeThread != null) {
            decodeThread.quit();
            decodeThread = null;
            decodeHandler = null;
        }
        if (cam != null) {
            try {
                cam.setPreviewCallback(null);
                cam.stopPreview();
                cam.release();
            } catch (Exception e) {

            }
            cam = null;
        }
    }
    @Override protected void onPause() {
        // The camera and threads are released whenever the activity leaves the foreground.
        rel();
        super.onPause();
    }
    @Override protected void onResume() {
        super.onResume();
        // Coming back after onPause's rel: tasks and a picture that rel dropped leave busy or
        // shooting set, so both are cleared before the cam thread reopens the camera.
        if (camThread == null) {
            busy = false;
            shooting = false;
            torchOn = false;
            camThread = new HandlerThread("cam");
            camThread.start();
            camHandler = new Handler(camThread.getLooper());
            poke();
        }
    }
}
