/*
 * Hosts one WebView that loads a local HTML page and exposes a JavaScript bridge named "Android"
 * through which the page drives native features: barcode scanning, camera and gallery media, audio
 * recording, HTTPS requests, Bluetooth and PDF printing, and file saving. Bridge calls either
 * start a worker thread or post to the UI thread. Results go back later by evaluating window.__
 * callbacks in the page, such as __scan, __http, __media and __photo. Activity and permission
 * results are routed by request code, and fields such as pendFile, pendKind, fileCallback and rec
 * carry state from the method that starts an action to the callback that finishes it.
 */
package dev.pages.hakimherab;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PdfPrinter;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallClient;
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest;
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Request codes. CAM_REQ, BT_REQ, PHOTO_PERM and MIC_PERM are used only as permission request
     * codes, while MEDIA_IMG serves both as a permission code and as an activity result code.
     */
    static final int CAM_REQ = 5, BT_REQ = 6, PHOTO_PERM = 7;
    static final int FILE_REQ = 77, SCAN_REQ = 78, PHOTO_REQ = 79;
    /**
     * MEDIA_IMG, MEDIA_VID and MEDIA_PICK must stay the contiguous values 81 to 83, because
     * onActivityResult routes them with a single range check.
     */
    static final int MEDIA_IMG = 81, MEDIA_VID = 82, MEDIA_PICK = 83, MIC_PERM = 84;
    /**
     * Pending callback of the WebView file chooser. It must be answered exactly once, either by
     * onActivityResult or by a newer chooser request.
     */
    ValueCallback<Uri[]> fileCallback;
    /**
     * Output file created by mediaCam before the camera is launched; mediaResult reads it back for
     * MEDIA_IMG and MEDIA_VID.
     */
    File pendFile;
    /**
     * Recorder state shared between recStart and recStop; recT0 is the start time used to compute
     * the clip length in seconds.
     */
    MediaRecorder rec;
    File recFile;
    long recT0;
    WebView webView;
    /**
     * Code list pushed by the page through setCodes and handed to ScanActivity as the "known"
     * extra.
     */
    String known = "";
    /**
     * Limits the scanner module reinstall to one attempt per failure chain; it is reset after each
     * successful scan.
     */
    boolean gmsRetried = false;
    /**
     * Last scanner or module-install error text, shown in toasts through gmsDiag.
     */
    String gmsErr = "";
    boolean useBuiltin = false;   // الواجهة تختار الماسح الداخلي بدل ماسح قوقل
    /**
     * Remembers the kind requested by mediaCam across the camera permission prompt, so the
     * prompt's result can resume the same capture.
     */
    String pendKind = "";
    /**
     * Dispatches results by request code. Each branch returns, so only unrecognised codes reach
     * the superclass.
     */
    @Override protected void onActivityResult(int rc, int res, Intent data) {
        if (rc == FILE_REQ && fileCallback != null) {
            // parseResult yields null on cancel, which tells the WebView that the chooser closed
            // with no selection.
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
            // Cleared so that a later chooser never answers a stale callback.
            fileCallback = null; return;
        }
        if (rc == PHOTO_REQ) {
            // Without EXTRA_OUTPUT, the image capture intent returns only a small Bitmap in the
            // "data" extra; any other outcome, including cancel, is dropped without notifying the
            // page.
            if (res == RESULT_OK && data != null && data.getExtras() != null
                    && data.getExtras().get("data") instanceof Bitmap) {
                Bitmap bm = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 70, bo);
                String url = "data:image/jpeg;base64,"
                        + android.util.Base64.encodeToString(bo.toByteArray(), android.util.Base64.NO_WRAP);
                // The thumbnail is sent as a base64 JPEG data URL at quality 70. JSONObject.quote
                // turns it into a valid JS string literal, and the && guard skips the call when
                // the page defines no __photo.
                webView.evaluateJavascript("window.__photo&&window.__photo(" + JSONObject.quote(url) + ")", null);
            }
            return;
        }
        // Covers codes 81 to 83; mediaResult does the heavy work off the UI thread.
        if (rc >= MEDIA_IMG && rc <= MEDIA_PICK) { mediaResult(rc, res, data); return; }
        if (rc == SCAN_REQ) {
            // ScanActivity reports either a scanned value in "code" or a request for manual entry
            // in the "manual" flag.
            if (res == RESULT_OK && data != null && data.getStringExtra("code") != null)
                webView.evaluateJavascript("window.__scan(" + JSONObject.quote(data.getStringExtra("code")) + ")", null);
            else if (data != null && data.getBooleanExtra("manual", false))
                webView.evaluateJavascript("window.__manual&&window.__manual()", null);
            return;
        }
        super.onActivityResult(rc, res, data);
    }
    // مصنع SSL احتياطي يثق فقط في شهادات الجذر المضمّنة في roots.pem
    boolean useFront = false;
    /**
     * Cached result of fallbackFactory; it is built on first use only.
     */
    SSLSocketFactory fbFactory;
    /**
     * Builds, once, a TLS 1.2 socket factory whose trust store holds only the certificates parsed
     * from the roots.pem asset. It is synchronized because the http and binRun worker threads can
     * both ask for it at the same time.
     */
    synchronized SSLSocketFactory fallbackFactory() throws Exception {
        if (fbFactory != null) return fbFactory;
        InputStream is = getAssets().open("roots.pem");
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        java.util.Collection<? extends Certificate> certs = cf.generateCertificates(is);
        is.close();
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null parameters initialises an empty keystore so entries can be added.
        ks.load(null, null);
        int ci = 0;
        // Aliases must be unique within the keystore, so each certificate gets r0, r1, r2 and so
        // on.
        for (Certificate c : certs) ks.setCertificateEntry("r" + (ci++), c);
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory
                .getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLSv1.2");
        // Null key managers mean no client certificate is presented, and null randomness selects
        // the default source.
        ctx.init(null, tmf.getTrustManagers(), null);
        final SSLSocketFactory base = ctx.getSocketFactory();
        // يفرض TLS 1.2 فقط على كل سوكت
        fbFactory = new SSLSocketFactory() {
            // Wraps every socket the base factory creates so that only TLSv1.2 is enabled on it.
            private Socket s12(Socket sk) {
                if (sk instanceof SSLSocket)
                    ((SSLSocket) sk).setEnabledProtocols(new String[]{"TLSv1.2"});
                return sk;
            }
            // Cipher suite queries are delegated to the base factory unchanged.
            @Override public String[] getDefaultCipherSuites() { return base.getDefaultCipherSuites(); }
            @Override public String[] getSupportedCipherSuites() { return base.getSupportedCipherSuites(); }
            @Override public Socket createSocket(Socket s, String h, int p, boolean a) throws IOException {
                return s12(base.createSocket(s, h, p, a)); }
            @Override public Socket createSocket(String h, int p) throws IOException {
                return s12(base.createSocket(h, p)); }
            @Override public Socket createSocket(String h, int p, InetAddress la, int lp) throws IOException {
                return s12(base.createSocket(h, p, la, lp)); }
            @Override public Socket createSocket(InetAddress a, int p) throws IOException {
                return s12(base.createSocket(a, p)); }
            @Override public Socket createSocket(InetAddress a, int p, InetAddress la, int lp) throws IOException {
                return s12(base.createSocket(a, p, la, lp)); }
        };
        return fbFactory;
    }
    // رد http عام: إضافة أسرار الأدمن/الماستر كهيدر جوة Java، والرد يرجع كنص+كود فقط
    String[] httpReq(String method, String url, String hdr, String body, boolean fb) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (fb && c instanceof HttpsURLConnection)
            ((HttpsURLConnection) c).setSSLSocketFactory(fallbackFactory());
        // 15 s to connect and 20 s to read; a timeout surfaces as an exception to the caller.
        c.setConnectTimeout(15000); c.setReadTimeout(20000);
        c.setRequestMethod(method);
        if (hdr != null && hdr.startsWith("M:")) c.setRequestProperty("X-Master-Key", hdr.substring(2));
        else if (hdr != null && hdr.length() > 0) c.setRequestProperty("X-Admin-Key", hdr);
        // A body is written only when it is non-empty, so GET calls pass an empty or null body.
        if (body != null && body.length() > 0) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = c.getOutputStream();
            os.write(body.getBytes("UTF-8")); os.close();
        }
        int code = c.getResponseCode();
        // Status codes of 400 and above are read from the error stream, which can be null, leaving
        // the text empty.
        InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
        String txt = "";
        if (is != null) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096]; int n;
            while ((n = is.read(b)) > 0 && bo.size() < 65536) bo.write(b, 0, n);
            is.close(); txt = bo.toString("UTF-8");
        }
        c.disconnect();
        return new String[]{String.valueOf(code), txt};
    }
    /**
     * Steps run in order: obtain the camera permission, whose grant re-enters here through
     * CAM_REQ; then honour the built-in scanner choice; then try the Play services scanner for QR
     * and common 1D formats.
     */
    void startScan() {
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAM_REQ); return;
        }
        // A front-camera request can only be met by ScanActivity, so it also bypasses the Play
        // services scanner.
        if (useBuiltin || useFront) { builtinScan(); return; }
        try {
            GmsBarcodeScannerOptions o = new GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8,
                            Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E, Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39)
                    .enableAutoZoom().build();
            final GmsBarcodeScanner sc = GmsBarcodeScanning.getClient(this, o);
            sc.startScan()
                .addOnSuccessListener(new OnSuccessListener<Barcode>() {
                    @Override public void onSuccess(Barcode b) {
                        String raw = b.getRawValue();
                        gmsRetried = false;
                        // An empty or null raw value is ignored and the page receives nothing.
                        if (raw != null && raw.length() > 0)
                            webView.evaluateJavascript("window.__scan(" + JSONObject.quote(raw) + ")", null);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override public void onFailure(Exception e) {
                        // Exceptions that are not MlKitException get code -1, so they never match
                        // the cancel check below.
                        int code = (e instanceof MlKitException) ? ((MlKitException) e).getErrorCode() : -1;
                        // 201: المستخدم ألغى المسح
                        if (code == 201) return;
                        // تشخيص: احفظ الخطأ لعرضه لاحقاً
                        gmsErr = e.getClass().getSimpleName() + " code=" + code + " " + String.valueOf(e.getMessage());
                        // On the first failure, the scanner module is installed and
                        // ensureGms(true) starts the scan again. A second failure in the same
                        // chain falls through to the built-in scanner.
                        if (!gmsRetried) {
                            // مرة وحدة بس: ثبّت موديول الماسح وأعد المحاولة
                            gmsRetried = true;
                            Toast.makeText(MainActivity.this, "جارٍ تجهيز ماسح قوقل (مرة وحدة)، انتظر ثواني...", Toast.LENGTH_LONG).show();
                            ensureGms(true); return;
                        }
                        Toast.makeText(MainActivity.this,
                                "ماسح قوقل غير متاح (" + gmsDiag() + ")، يتم فتح الماسح الداخلي",
                                Toast.LENGTH_LONG).show();
                        builtinScan();
                    }
                });
        } catch (Throwable t) { builtinScan(); }
    }
    /**
     * Reports the Play services availability code, or -1 if the check itself throws, followed by
     * the last stored error.
     */
    String gmsDiag() {
        int es = -1;
        try { es = com.google.android.gms.common.GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this); } catch (Throwable t) {}
        return "play=" + es + " " + gmsErr;
    }
    /**
     * Requests installation of the scanner module. With then true, a successful install retries
     * startScan, and a failure or exception opens the built-in scanner. With then false, as used
     * from onCreate, it only preinstalls and records errors.
     */
    void ensureGms(boolean then) {
        try {
            ModuleInstallClient mic = ModuleInstall.getClient(this);
            mic.installModules(ModuleInstallRequest.newBuilder()
                .addApi(GmsBarcodeScanning.getClient(this)).build())
            .addOnSuccessListener(new OnSuccessListener<ModuleInstallResponse>() {
                @Override public void onSuccess(ModuleInstallResponse r) {
                    // Posted to the UI thread because startScan launches activities and toasts.
                    if (then) runOnUiThread(new Runnable() { public void run() { startScan(); } });
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override public void onFailure(Exception e) {
                    gmsErr = "install " + e.getClass().getSimpleName() + " " + e.getMessage();
                    if (then) runOnUiThread(new Runnable() { public void run() {
                        Toast.makeText(MainActivity.this, "ماسح قوقل غير متاح (" + gmsDiag() + ")، يتم فتح الماسح الداخلي",
                                Toast.LENGTH_LONG).show(); builtinScan(); } });
                }
            });
        } catch (Throwable t) { gmsErr = "ensure " + t.getClass().getSimpleName(); if (then) builtinScan(); }
    }
    void builtinScan() {
        // Passes the known codes and the front-camera choice to ScanActivity; the result returns
        // through SCAN_REQ.
        startActivityForResult(new Intent(this, ScanActivity.class).putExtra("known", known).putExtra("front", useFront), SCAN_REQ);
    }
    /**
     * Returns false while a Bluetooth permission request is in flight; the page learns the outcome
     * through __btperm and must call again.
     */
    boolean btOk() {
        if (Build.VERSION.SDK_INT >= 31
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, BT_REQ); return false;
        }
        return true;
    }
    /**
     * Cache subdirectory shared by camera output, gallery copies, processed images and recordings.
     * Files created here are the only ones mediaUp can reference by name.
     */
    File mdir() { File d = new File(getCacheDir(), "media"); d.mkdirs(); return d; }
    /**
     * The JSON is delivered as a quoted string that the page must parse itself; runOnUiThread is
     * required because mediaResult calls this from a worker thread.
     */
    void sendMediaEvent(final String json) {
        final String js = "window.__media&&window.__media(" + JSONObject.quote(json) + ")";
        runOnUiThread(new Runnable() { public void run() { webView.evaluateJavascript(js, null); } });
    }
    void mediaCam(String kind) {
        pendKind = kind;
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // MEDIA_IMG is used as the permission code for both kinds, and pendKind restores which
            // kind was asked for.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, MEDIA_IMG); return;
        }
        try {
            // Removes media files older than 24 hours (86,400,000 ms) each time a capture starts.
            File[] old = mdir().listFiles();
            if (old != null) for (File f : old)
                if (System.currentTimeMillis() - f.lastModified() > 24L * 3600000L) f.delete();
            boolean vid = kind.equals("video");
            // The name is "v" or "p" plus the current millisecond time, with .mp4 or .jpg.
            pendFile = new File(mdir(), (vid ? "v" : "p") + System.currentTimeMillis() + (vid ? ".mp4" : ".jpg"));
            // The file is created empty first so the content URI points at an existing file, and
            // mediaResult treats a still-empty file as cancelled.
            pendFile.createNewFile();
            Uri u = Uri.parse("content://app.example.media/" + pendFile.getName());
            Intent i = new Intent(vid ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, u);
            // ClipData + أذونات القراءة/الكتابة لتطبيق الكاميرا
            i.setClipData(ClipData.newRawUri("", u));
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (vid) {
                // حد ٢٠ ثانية وحجم أقصى ٢٫٩ ميجا
                i.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20);
                // Quality 0 requests low-quality video; the size limit pairs with the 3 MiB check
                // in mediaResult.
                i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                i.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 2900000L);
            }
            startActivityForResult(i, vid ? MEDIA_VID : MEDIA_IMG);
        } catch (Exception e) {
            Toast.makeText(this, "تعذر فتح الكاميرا", Toast.LENGTH_LONG).show();
        }
    }
    void mediaPick() {
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("*/*"); i.addCategory(Intent.CATEGORY_OPENABLE);
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            startActivityForResult(Intent.createChooser(i, "اختيار"), MEDIA_PICK);
        } catch (Exception e) {
            Toast.makeText(this, "تعذر فتح المعرض", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Streams the content into a fresh cache file and aborts with message "big" once the running
     * total passes max. For example, with max 3,200,000, a 3,300,000-byte video stops at the chunk
     * that crosses the limit and its partial file is deleted.
     */
    File copyUri(Uri uri, long max) throws Exception {
        File f = new File(mdir(), "g" + System.currentTimeMillis());
        InputStream is = getContentResolver().openInputStream(uri);
        OutputStream os = new FileOutputStream(f);
        byte[] b = new byte[16384]; int n; long t = 0;
        try { while ((n = is.read(b)) > 0) { t += n; if (t > max) { is.close(); os.close(); f.delete(); throw new Exception("big"); } os.write(b, 0, n); } }
        catch (Exception e) { os.close(); f.delete(); is.close(); throw e; }
        is.close(); os.close(); return f;
    }
    /**
     * Produces a JPEG of at most about 400 KB. It reads bounds only, decodes with a power-of-two
     * sample size, rotates by EXIF, scales the longest side to at most 1280, then lowers quality
     * and shrinks until the size fits.
     */
    File procImage(File in) throws Exception {
        BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(in.getPath(), o);
        int s = 1; int m = Math.max(o.outWidth, o.outHeight);
        while (m / s > 2600) s *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = s;
        Bitmap bm = BitmapFactory.decodeFile(in.getPath(), o2);
        if (bm == null) throw new Exception("decode");
        int rot = 0;
        try { int r = new android.media.ExifInterface(in.getPath())
                .getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, 1);
            // EXIF orientations 6, 3 and 8 map to 90, 180 and 270 degrees. Every other value, and
            // any read error, means no rotation.
            rot = (r == 6) ? 90 : (r == 3) ? 180 : (r == 8) ? 270 : 0; } catch (Exception ig) {}
        // For a 2000-pixel side, fs = 1280/2000 = 0.64. Images already at or under 1280 get 1, so
        // they are never upscaled.
        float fs = Math.min(1f, (float) 1280 / Math.max(bm.getWidth(), bm.getHeight()));
        Matrix mtx = new Matrix(); mtx.postRotate(rot); mtx.postScale(fs, fs);
        Bitmap cur = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mtx, true);
        byte[] out = null;
        // Up to five rounds, each trying qualities 80, 70, 60, 50 and 40 and stopping at the first
        // result of 390000 bytes or less. A failed round shrinks both sides to 75% before the
        // next.
        for (int k = 0; k < 5; k++) {
            for (int q = 80; q >= 40; q -= 10) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                cur.compress(Bitmap.CompressFormat.JPEG, q, bo);
                out = bo.toByteArray();
                if (out.length <= 390000) break;
            }
            if (out.length <= 390000) break;
            cur = Bitmap.createScaledBitmap(cur, (int) (cur.getWidth() * 0.75), (int) (cur.getHeight() * 0.75), true);
        }
        // If five rounds still leave more than 400000 bytes, "big" is thrown, and mediaResult
        // reports that as err big.
        if (out == null || out.length > 400000) throw new Exception("big");
        File f = new File(mdir(), "i" + System.currentTimeMillis() + ".jpg");
        FileOutputStream os = new FileOutputStream(f); os.write(out); os.close(); return f;
    }
    /**
     * A non-OK result reports cancel immediately. Otherwise, copying, decoding and compression run
     * on a new thread, and the outcome is reported as JSON through sendMediaEvent.
     */
    void mediaResult(final int rc, final int res, final Intent data) {
        if (res != RESULT_OK) { sendMediaEvent("{\"cancel\":true}"); return; }
        new Thread(new Runnable() { public void run() {
            try {
                File src; String kind;
                if (rc == MEDIA_PICK) {
                    Uri u = data.getData();
                    String mt = getContentResolver().getType(u); if (mt == null) mt = "";
                    kind = mt.startsWith("video/") ? "video" : "image";
                    // The MIME type decides the kind, and a missing type counts as an image.
                    // Videos are capped at 3,200,000 bytes while copying; images at 40,000,000
                    // bytes before processing.
                    src = copyUri(u, kind.equals("video") ? 3200000L : 40000000L);
                } else { src = pendFile; kind = (rc == MEDIA_IMG) ? "image" : "video"; }
                // An empty file means the camera returned without writing output.
                if (src == null || src.length() == 0) { sendMediaEvent("{\"cancel\":true}"); return; }
                JSONObject j = new JSONObject();
                if (kind.equals("image")) {
                    // Only the processed file's name and size reach the page; the source stays in
                    // the cache until the 24-hour sweep in mediaCam removes it.
                    File f = procImage(src);
                    j.put("kind", "image"); j.put("name", f.getName()); j.put("size", f.length());
                } else {
                    // 3145728 bytes is exactly 3 MiB.
                    if (src.length() > 3145728L) { sendMediaEvent("{\"err\":\"big\"}"); return; }
                    int dur = 0; MediaMetadataRetriever mr = null;
                    try { mr = new MediaMetadataRetriever();
                        mr.setDataSource(src.getPath());
                        // Milliseconds are truncated to whole seconds, and any failure to read the
                        // metadata leaves dur at 0.
                        dur = Integer.parseInt(mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
                    } catch (Exception ig) {} finally { try { mr.release(); } catch (Exception ig) {} }
                    // Renames the clip to a name ending in "s.mp4"; if the rename fails, the
                    // original name is reported.
                    File ren = new File(mdir(), "v" + System.currentTimeMillis() + "s.mp4");
                    File f = src.renameTo(ren) ? ren : src;
                    j.put("kind", "video"); j.put("name", f.getName()); j.put("size", f.length()); j.put("dur", dur);
                }
                sendMediaEvent(j.toString());
            } catch (Exception e) { sendMediaEvent("{\"err\":\"" + ("big".equals(e.getMessage()) ? "big" : "fail") + "\"}"); }
        } }).start();
    }
    /**
     * With up set, POSTs the file's raw bytes using fixed-length streaming and returns the
     * response as text. With up null, it GETs and returns a 200 response as a data URL. hdr is
     * sent as X-Admin-Key exactly as given.
     */
    String[] binReq(String url, String hdr, File up, String mime, boolean fb) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (fb && c instanceof HttpsURLConnection)
            ((HttpsURLConnection) c).setSSLSocketFactory(fallbackFactory());
        c.setConnectTimeout(15000); c.setReadTimeout(60000);
        if (hdr != null && hdr.length() > 0) c.setRequestProperty("X-Admin-Key", hdr);
        if (up != null) {
            c.setRequestMethod("POST"); c.setDoOutput(true);
            // Fixed-length mode streams the file without buffering the whole body; the length is
            // cast to int.
            c.setFixedLengthStreamingMode((int) up.length());
            c.setRequestProperty("Content-Type", mime);
            OutputStream os = c.getOutputStream();
            InputStream is = new FileInputStream(up); byte[] b = new byte[16384]; int n;
            try { while ((n = is.read(b)) > 0) os.write(b, 0, n); }
            finally { is.close(); os.close(); }
        } else c.setRequestMethod("GET");
        int code = c.getResponseCode();
        InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        if (is != null) { byte[] b = new byte[16384]; int n;
            // Reading stops once 4,500,000 bytes are buffered, plus at most one further 16 KB
            // chunk.
            while ((n = is.read(b)) > 0 && bo.size() < 4500000) bo.write(b, 0, n); is.close(); }
        String ct = c.getContentType(); c.disconnect();
        // Uploads, and any non-200 response, return the body as UTF-8 text rather than a data URL.
        if (up != null || code != 200) return new String[]{String.valueOf(code), bo.toString("UTF-8")};
        // Takes the media type from Content-Type without its parameters, so "image/png; charset=x"
        // becomes "image/png". When the header is missing or has no slash, the caller's mime is
        // used.
        String mtyp = (ct != null && ct.indexOf("/") > 0) ? ct.split(";")[0].trim() : mime;
        return new String[]{"200", "data:" + mtyp + ";base64," + android.util.Base64.encodeToString(bo.toByteArray(), android.util.Base64.NO_WRAP)};
    }
    /**
     * Worker-thread wrapper around binReq with the same contract as the http bridge method: one
     * answer through __http(id, code, body).
     */
    void binRun(final int id, final String url, final String hdr, final File up, final String mime) {
        new Thread(new Runnable() { public void run() {
            String[] r = null; String err = null;
            if (!url.startsWith("https://")) err = "https only";
            else {
                try { r = binReq(url, hdr, up, mime, false); }
                catch (Exception e) { err = e.getClass().getSimpleName() + ":" + e.getMessage(); }
                // Errors are matched by substrings of the exception's class name and message; only
                // TLS-looking failures are retried once with the roots.pem trust store.
                if (r == null && err != null && (err.indexOf("SSL") >= 0 || err.indexOf("Cert") >= 0
                        || err.indexOf("Trust") >= 0 || err.indexOf("Handshake") >= 0)) {
                    try { r = binReq(url, hdr, up, mime, true); }
                    catch (Exception e2) { err += " | fb:" + e2.getClass().getSimpleName(); }
                }
            }
            // Code 0 tells the page that no HTTP response arrived; the body then carries "ERR:"
            // plus the error text, cut to 220 characters.
            int code = 0; String body;
            if (r != null) { code = Integer.parseInt(r[0]); body = r[1]; }
            else { body = "ERR:" + err; if (body.length() > 220) body = body.substring(0, 220); }
            final String js = "window.__http(" + id + "," + code + "," + JSONObject.quote(body) + ")";
            runOnUiThread(new Runnable() { public void run() { webView.evaluateJavascript(js, null); } });
        } }).start();
    }
    /**
     * Thumbnail photo path, whose result comes back through PHOTO_REQ; a missing camera permission
     * is requested under PHOTO_PERM first.
     */
    void photoCam() {
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PHOTO_PERM); return;
        }
        try { startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), PHOTO_REQ); }
        catch (Exception e) { Toast.makeText(this, "تعذر فتح الكاميرا", Toast.LENGTH_LONG).show(); }
    }
    /**
     * An empty grant array, as when the request is interrupted, is treated as denied in every
     * branch.
     */
    @Override public void onRequestPermissionsResult(int rc, String[] p, int[] g) {
        if (rc == MEDIA_IMG) { if (g.length > 0 && g[0] == PackageManager.PERMISSION_GRANTED) mediaCam(pendKind); return; }
        if (rc == MIC_PERM) { webView.evaluateJavascript("window.__micperm&&window.__micperm("
                + (g.length > 0 && g[0] == PackageManager.PERMISSION_GRANTED) + ")", null); return; }
        if (rc == PHOTO_PERM) { if (g.length > 0 && g[0] == PackageManager.PERMISSION_GRANTED) photoCam(); return; }
        if (rc == BT_REQ) { webView.evaluateJavascript("window.__btperm&&window.__btperm("
                + (g.length > 0 && g[0] == PackageManager.PERMISSION_GRANTED) + ")", null); return; }
        if (rc == CAM_REQ) {
            if (g.length > 0 && g[0] == PackageManager.PERMISSION_GRANTED) startScan();
            else Toast.makeText(this, "لازم تسمح للكاميرا عشان المسح. تقدر تكتب الكود يدوياً.", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Sets up the WebView, its chrome client and the JS bridge before loading the page, so the
     * bridge exists when the page's scripts first run.
     */
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        webView = new WebView(this);
        WebSettings s = webView.getSettings();
        // The page needs JavaScript and DOM storage; text zoom is pinned so layout ignores the
        // device font size.
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        s.setTextZoom(100); // ثبات رغم إعداد حجم الخط بالجهاز
        // A plain WebViewClient keeps navigations inside this WebView instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            // حوار تأكيد بأزرار نعم/لا
            @Override public boolean onJsConfirm(WebView view, String url, String message, final JsResult res) {
                // Returning true means this code owns the JsResult, so every path must call
                // confirm or cancel; the cancel listener covers back presses and taps outside the
                // dialog.
                new android.app.AlertDialog.Builder(MainActivity.this)
                    .setMessage(message)
                    .setPositiveButton("نعم", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface d, int w) { res.confirm(); } })
                    .setNegativeButton("لا", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface d, int w) { res.cancel(); } })
                    .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                        public void onCancel(android.content.DialogInterface d) { res.cancel(); } })
                    .show();
                return true;
            }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // Any chooser still waiting is answered with null first so the WebView is not left
                // pending.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = cb;
                // Returning false on failure lets the WebView treat the chooser as not shown.
                try { startActivityForResult(p.createIntent(), FILE_REQ); return true; }
                catch (Exception e) { fileCallback = null; return false; }
            }
        });
        // Bridge methods run on a WebView binder thread, not the UI thread, which is why UI work
        // inside them is posted with runOnUiThread.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface public void setFront(boolean on) { useFront = on; }
            @JavascriptInterface public void setBuiltin(boolean on) { useBuiltin = on; }
            @JavascriptInterface public void setCodes(final String codes) { known = codes == null ? "" : codes; }
            @JavascriptInterface public void scan() { runOnUiThread(new Runnable() { public void run() { startScan(); } }); }
            @JavascriptInterface public void open(final String url) { runOnUiThread(new Runnable() { public void run() {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (Exception e) { Toast.makeText(MainActivity.this, "ما لقيت تطبيق لفتح الرابط", Toast.LENGTH_LONG).show(); }
            } }); }
            // Returns "A" followed by the hex of the first 16 bytes of a SHA-256 over a fixed
            // prefix plus ANDROID_ID, 33 characters in all. It returns an empty string when the id
            // is missing, shorter than 8 characters, equal to one fixed value, or hashing fails.
            @JavascriptInterface public String deviceId() { try {
                String a = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                if (a == null || a.length() < 8 || a.equals("9774d56d682e549c")) return "";
                byte[] d = java.security.MessageDigest.getInstance("SHA-256").digest(("sample-shop|" + a).getBytes("UTF-8"));
                StringBuilder x = new StringBuilder("A");
                for (int i = 0; i < 16; i++) x.append(String.format("%02x", d[i])); return x.toString();
            } catch (Exception e) { return ""; } }
            // منع لقطات الشاشة
            @JavascriptInterface public void secure(final boolean on) { runOnUiThread(new Runnable() { public void run() {
                if (on) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
                else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
            } }); }
            // Copies text under the clip label "code"; failures are swallowed without notice.
            @JavascriptInterface public void copy(final String t) {
                runOnUiThread(new Runnable() { public void run() {
                    try { ((android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("code", t)); } catch (Exception e) {}
                } });
            }
            // Opens the system chooser with plain text.
            @JavascriptInterface public void share(final String t) {
                runOnUiThread(new Runnable() { public void run() {
                    Intent i = new Intent(Intent.ACTION_SEND); i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_TEXT, t);
                    startActivity(Intent.createChooser(i, "مشاركة"));
                } });
            }
            // Performs the request on a new thread and always answers once through __http(id,
            // code, text), so the page can match replies to calls by id even when they arrive out
            // of order.
            @JavascriptInterface public void http(final int id, final String method, final String url,
                                                  final String hdr, final String body) {
                new Thread(new Runnable() { public void run() {
                    String[] r = null; String err = null;
                    // Formatted like the caught errors, "Class:message", so the page sees one
                    // error shape.
                    if (!url.startsWith("https://")) err = "IOException:https only";
                    else {
                        try { r = httpReq(method, url, hdr, body, false); }
                        catch (Exception e) { err = e.getClass().getSimpleName() + ":" + e.getMessage(); }
                        // خطأ شهادة/هاندشيك → إعادة المحاولة بشهادات الجذر المضمّنة
                        if (r == null && err != null && (err.indexOf("SSL") >= 0 || err.indexOf("Cert") >= 0
                                || err.indexOf("Trust") >= 0 || err.indexOf("Handshake") >= 0)) {
                            try { r = httpReq(method, url, hdr, body, true); }
                            catch (Exception e2) { err += " | fb:" + e2.getClass().getSimpleName() + ":" + e2.getMessage(); }
                        }
                    }
                    int code = 0; String txt;
                    if (r != null) { code = Integer.parseInt(r[0]); txt = r[1]; }
                    else { txt = "ERR:" + err; if (txt.length() > 220) txt = txt.substring(0, 220); }
                    // Same reply format as binRun: code 0 with "ERR:" text on failure.
                    final String js = "window.__http(" + id + "," + code + "," + JSONObject.quote(txt) + ")";
                    runOnUiThread(new Runnable() { public void run() { webView.evaluateJavascript(js, null); } });
                } }).start();
            }
            @JavascriptInterface public void mediaCam(final String kind) { runOnUiThread(new Runnable() { public void run() { MainActivity.this.mediaCam(kind); } }); }
            @JavascriptInterface public void mediaPick() { runOnUiThread(new Runnable() { public void run() { MainActivity.this.mediaPick(); } }); }
            // name must be a bare file name inside the media cache. Names containing a slash or
            // ".." are rejected by returning silently, and then no __http reply is sent.
            @JavascriptInterface public void mediaUp(int id, String url, String hdr, String name, String mime) {
                if (name == null || name.contains("/") || name.contains("..")) return;
                binRun(id, url, hdr, new File(mdir(), name), mime);
            }
            // Downloads with GET and, on 200, returns the body as a base64 data URL through
            // __http.
            @JavascriptInterface public void mediaGet(int id, String url, String hdr, String mime) {
                binRun(id, url, hdr, null, mime);
            }
            // Returns "perm", "ok" or "err". On "perm", the permission result arrives through
            // __micperm and the page must call recStart again.
            @JavascriptInterface public String recStart() {
                if (Build.VERSION.SDK_INT >= 23
                        && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    runOnUiThread(new Runnable() { public void run() {
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC_PERM); } });
                    return "perm";
                }
                try {
                    // Releases any recorder still open, so starting twice never leaves two
                    // recorders on the microphone.
                    if (rec != null) { try { rec.release(); } catch (Exception ig) {} rec = null; }
                    recFile = new File(mdir(), "a" + System.currentTimeMillis() + ".m4a");
                    rec = new MediaRecorder();
                    rec.setAudioSource(MediaRecorder.AudioSource.MIC);
                    rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    // Mono, 16 kHz, 32 kbit/s; the 120 s cap gives about 32000 × 120 / 8 = 480,000
                    // bytes, under recStop's 600000-byte limit.
                    rec.setAudioChannels(1); rec.setAudioSamplingRate(16000); rec.setAudioEncodingBitRate(32000);
                    rec.setMaxDuration(120000);
                    rec.setOutputFile(recFile.getPath());
                    rec.prepare(); rec.start(); recT0 = System.currentTimeMillis();
                    return "ok";
                } catch (Exception e) {
                    // rec may be null if construction itself threw; the inner try absorbs that.
                    try { rec.release(); } catch (Exception ig) {} rec = null; return "err";
                }
            }
            // keep false discards the recording. It returns "" when nothing is kept, an err big
            // JSON when the file is too large, or JSON with name, dur and size.
            @JavascriptInterface public String recStop(boolean keep) {
                if (rec == null) return "";
                boolean ok = keep;
                // MediaRecorder.stop throws RuntimeException when no valid data was captured, for
                // example when stopped right after starting, so that case is treated as a discard.
                try { rec.stop(); } catch (RuntimeException e) { ok = false; }
                try { rec.release(); } catch (Exception ig) {}
                rec = null;
                // Whole seconds are measured from recT0, at most the recorder's 120 s cap, and
                // recordings under 1 second are deleted.
                int sec = (int) (Math.min(System.currentTimeMillis() - recT0, 120000) / 1000);
                if (!ok || sec < 1 || recFile == null || recFile.length() == 0) {
                    if (recFile != null) recFile.delete(); return "";
                }
                if (recFile.length() > 600000L) { recFile.delete(); return "{\"err\":\"big\"}"; }
                return "{\"kind\":\"audio\",\"name\":\"" + recFile.getName() + "\",\"dur\":" + sec + ",\"size\":" + recFile.length() + "}";
            }
            @JavascriptInterface public void photoCam() {
                runOnUiThread(new Runnable() { public void run() { MainActivity.this.photoCam(); } });
            }
            // A missing permission is reported as err perm JSON; otherwise the page receives
            // BtPrint.list's string as is.
            @JavascriptInterface public String btList() {
                if (!btOk()) return "{\"err\":\"perm\"}";
                return BtPrint.list();
            }
            // Renders the WebView's current content to cache/pdf through PdfPrinter and then
            // shares the file. Characters outside letters, digits, underscore and dash become
            // underscores, so "inv 12/3" yields "inv_12_3.pdf".
            @JavascriptInterface public void sharePdf(final String name, final String phone) {
                runOnUiThread(new Runnable() { public void run() {
                    try {
                        File d = new File(getCacheDir(), "pdf"); d.mkdirs();
                        final String fn = name.replaceAll("[^A-Za-z0-9_\\-]", "_") + ".pdf";
                        File f = new File(d, fn);
                        PrintDocumentAdapter ad = webView.createPrintDocumentAdapter(fn);
                        PdfPrinter.write(ad, f, new PdfPrinter.Done() { public void done(final File out, final String err) {
                            runOnUiThread(new Runnable() { public void run() {
                                // __pdfdone fires on success and failure alike, so the page can
                                // always leave its waiting state.
                                webView.evaluateJavascript("window.__pdfdone&&window.__pdfdone()", null);
                                // Output under 100 bytes is treated as failed.
                                if (out == null || out.length() < 100) {
                                    Toast.makeText(MainActivity.this, "تعذر إنشاء ملف PDF", Toast.LENGTH_LONG).show(); return;
                                }
                                Intent i = new Intent(Intent.ACTION_SEND); i.setType("application/pdf");
                                i.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://app.example.pdf/" + fn));
                                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // رقم دولي (مش بادئ بصفر) → يفتح محادثة الرقم في واتساب مباشرة
                                String d = phone == null ? "" : phone.replaceAll("[^0-9]", "");
                                if (d.length() > 8 && !d.startsWith("0"))
                                    i.putExtra("jid", d + "@s.whatsapp.net");
                                // واتساب/واتساب بزنس مباشرة (لا تشرط وجوده — لو مش موجود تقع للقائمة العادية)
                                String[] pk = {"com.whatsapp", "com.whatsapp.w4b"};
                                // Each package is tried in turn; if one is not installed,
                                // startActivity throws and the next is tried, and the first
                                // success returns.
                                for (int j = 0; j < pk.length; j++) {
                                    try { i.setPackage(pk[j]); startActivity(i); return; }
                                    catch (Exception ig) {}
                                }
                                // The package and jid extra are cleared so the generic chooser
                                // gets a plain share intent.
                                i.setPackage(null); i.removeExtra("jid");
                                try { startActivity(Intent.createChooser(i, "مشاركة الفاتورة")); }
                                catch (Exception e) {}
                            } });
                        } });
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "تعذر إنشاء ملف PDF", Toast.LENGTH_LONG).show();
                    }
                } });
            }
            // Prints on a worker thread because BtPrint.print blocks. Its result string, or 'perm'
            // when permission is missing, goes to __btres.
            @JavascriptInterface public void btPrint(final String addr, final int w, final String json) {
                if (!btOk()) { runOnUiThread(new Runnable() { public void run() {
                    webView.evaluateJavascript("window.__btres&&window.__btres('perm')", null); } }); return; }
                new Thread(new Runnable() { public void run() {
                    final String res = BtPrint.print(MainActivity.this, addr, w, json);
                    runOnUiThread(new Runnable() { public void run() {
                        webView.evaluateJavascript("window.__btres&&window.__btres("
                                + JSONObject.quote(res) + ")", null); } });
                } }).start();
            }
            // Opens the system print dialog for the current page at A4 with no margins.
            @JavascriptInterface public void print(final String name) {
                runOnUiThread(new Runnable() { public void run() {
                    PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
                    pm.print(name, webView.createPrintDocumentAdapter(name), new PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
                } });
            }
            // Writes the text as UTF-8 and returns a message for the user. On API 29 and later it
            // inserts into the shared Downloads collection. Earlier versions try the public
            // Downloads directory, then the app's own external files directory.
            @JavascriptInterface public String saveFile(String fn, String txt) {
                try {
                    byte[] data = txt.getBytes("UTF-8");
                    if (Build.VERSION.SDK_INT >= 29) {
                        android.content.ContentValues cv = new android.content.ContentValues();
                        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fn);
                        cv.put(MediaStore.MediaColumns.MIME_TYPE, "application/json");
                        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download");
                        Uri u = getContentResolver().insert(
                                MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                        OutputStream os = getContentResolver().openOutputStream(u);
                        os.write(data); os.close();
                        return "تم حفظ النسخة في مجلد التنزيلات: " + fn;
                    }
                    try {
                        File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        dl.mkdirs(); File f = new File(dl, fn);
                        FileOutputStream o = new FileOutputStream(f); o.write(data); o.close();
                        return "تم حفظ النسخة: " + f.getAbsolutePath();
                    } catch (Exception e2) {
                        File f = new File(getExternalFilesDir(null), fn);
                        FileOutputStream o = new FileOutputStream(f); o.write(data); o.close();
                        return "تم حفظ النسخة: " + f.getAbsolutePath();
                    }
                } catch (Exception e) { return "فشل الحفظ. استخدم مشاركة النسخة"; }
            }
        }, "Android");
        setContentView(webView);
        // Loads the bundled page. The following postDelayed preinstalls the scanner module 4
        // seconds later with ensureGms(false), without opening a scan.
        webView.loadUrl("file:///android_asset/index.html");
        // تجهيز صامت لماسح قوقل بعد ٤ ثواني، بدون فتح المسح
        webView.postDelayed(new Runnable() { public void run() { ensureGms(false); } }, 4000);
    }
    /**
     * Lets the page handle back first. evaluateJavascript returns a JSON-encoded value, so a
     * handled press arrives as the quoted string "1"; anything else, including a missing onBack,
     * closes the activity.
     */
    @Override public void onBackPressed() {
        webView.evaluateJavascript("(window.onBack&&window.onBack())?'1':'0'",
                new ValueCallback<String>() {
            @Override public void onReceiveValue(String v) { if (!"\"1\"".equals(v)) finish(); }
        });
    }
}
