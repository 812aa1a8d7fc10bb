package dev.pages.hakimherab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String CAM = Manifest.permission.CAMERA, MIC = Manifest.permission.RECORD_AUDIO;

    @Test public void startShowsThePageAndQuietlyAsksForTheScannerModule() {
        Bridge b = new Bridge();
        // The page is the bundled index.html, and the bridge needs JavaScript turned on.
        assertEquals("file:///android_asset/index.html", shadowOf(b.a.webView).getLastLoadedUrl());
        assertTrue(b.a.webView.getSettings().getJavaScriptEnabled());
        assertEquals("", b.a.gmsErr);
        // The scanner module request is deferred, so looper time is advanced 4 seconds before
        // gmsErr changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Play services is absent here, so the quiet install fails and is only recorded.
        assertTrue(b.a.gmsErr.startsWith("ensure "));
        // The failed install starts no activity.
        assertNull(shadowOf(b.a).getNextStartedActivity());
    }

    // Scan

    @Test public void scanOpensTheBuiltInScannerAndHandsItsResultToThePage() throws Exception {
        Bridge b = new Bridge(CAM);
        // setCodes and setFront are stored and passed to the scanner as its known and front
        // extras.
        b.call("setCodes", "A1,B2");
        b.call("setFront", true);
        b.call("scan");
        ShadowActivity.IntentForResult r = shadowOf(b.a).getNextStartedActivityForResult();
        assertEquals(MainActivity.SCAN_REQ, r.requestCode);
        assertEquals(ScanActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals("A1,B2", r.intent.getStringExtra("known"));
        assertTrue(r.intent.getBooleanExtra("front", false));
        // An OK result carries the code, which reaches window.__scan as a quoted string.
        shadowOf(b.a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("code", "B2"));
        assertEquals("window.__scan(\"B2\")", b.js());
        // A cancelled result with manual set calls the page's manual hook instead.
        shadowOf(b.a).receiveResult(r.intent, Activity.RESULT_CANCELED, new Intent().putExtra("manual", true));
        assertEquals("window.__manual&&window.__manual()", b.js());
    }

    @Test public void scanAsksForTheCameraAndGoesOnWhenGranted() throws Exception {
        Bridge b = new Bridge();
        b.call("scan");
        // Anything started before the grant is cleared, so the next started activity is the one
        // the grant led to.
        shadowOf(b.a).clearNextStartedActivities();
        assertEquals(MainActivity.CAM_REQ, shadowOf(b.a).getLastRequestedPermission().requestCode);
        b.grant(MainActivity.CAM_REQ, CAM);
        // Without Play services the Play scanner fails and the built-in one opens.
        assertEquals(ScanActivity.class.getName(), shadowOf(b.a).getNextStartedActivity().getComponent().getClassName());
    }

    // Voice notes

    @Test public void voiceNotesAskForTheMicrophoneThenRecordKeepOrDiscard() throws Exception {
        Bridge b = new Bridge();
        // Without the microphone permission, recStart answers perm and asks for it.
        assertEquals("perm", b.call("recStart"));
        assertEquals(MainActivity.MIC_PERM, shadowOf(b.a).getLastRequestedPermission().requestCode);
        b.grant(MainActivity.MIC_PERM, MIC);
        assertEquals("window.__micperm&&window.__micperm(true)", b.js());
        assertEquals("ok", b.call("recStart"));
        File f = b.a.recFile;
        // No real recording runs here, so the file gets 5000 bytes and the start time is moved
        // back 1500 ms to give a known size and duration.
        Files.write(f.toPath(), new byte[5000]);
        b.a.recT0 -= 1500;
        JSONObject j = new JSONObject((String) b.call("recStop", true));
        assertEquals("audio", j.getString("kind"));
        assertEquals(f.getName(), j.getString("name"));
        // About 1.5 seconds of recording is expected to report dur 1.
        assertEquals(1, j.getInt("dur"));
        assertEquals(5000, j.getInt("size"));
        assertEquals("ok", b.call("recStart"));
        f = b.a.recFile;
        Files.write(f.toPath(), new byte[5000]);
        b.a.recT0 -= 1500;
        // Discarding answers an empty string and deletes the file.
        assertEquals("", b.call("recStop", false));
        assertFalse(f.exists());
    }

    // Photo thumbnail

    @Test public void photoThumbnailReachesThePageAsADataUrl() throws Exception {
        Bridge b = new Bridge(CAM);
        b.call("photoCam");
        ShadowActivity.IntentForResult r = shadowOf(b.a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        // The capture result carries a small bitmap in the data extra, which the page receives as
        // a JPEG data URL with its slash escaped.
        shadowOf(b.a).receiveResult(r.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertTrue(b.js().startsWith("window.__photo&&window.__photo(\"data:image\\/jpeg;base64,"));
    }

    // Save a file

    /** The system's media store, which isn't in Robolectric: keeps one inserted file, or refuses when full. */
    public static class MediaStoreStandIn extends ContentProvider {
        static ContentValues values;
        static File file;
        /**
         * Starts true so the first save meets a refusal; static so the test can flip it and read
         * what was stored.
         */
        static boolean full = true;
        @Override public boolean onCreate() { return true; }
        /**
         * Returning null from insert is how a full store refuses the file.
         */
        @Override public Uri insert(Uri u, ContentValues v) { values = v; return full ? null : Uri.withAppendedPath(u, "1"); }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
            // Whatever the activity writes to the inserted item lands in this single cache file.
            file = new File(getContext().getCacheDir(), "download");
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void saveFileStoresTheTextInDownloads() throws Exception {
        Bridge b = new Bridge();
        // Registered under the media authority so the activity's resolver calls reach this class.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // The Arabic message says saving failed and suggests sharing the backup instead.
        assertEquals("فشل الحفظ. استخدم مشاركة النسخة", b.call("saveFile", "backup.json", "{}"));
        MediaStoreStandIn.full = false;
        // On success the message names the file saved in the Downloads folder, and the text,
        // including its non-Latin character, is written as UTF-8.
        assertEquals("تم حفظ النسخة في مجلد التنزيلات: backup.json", b.call("saveFile", "backup.json", "{\"a\":\"ب\"}"));
        assertEquals("backup.json", MediaStoreStandIn.values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Download", MediaStoreStandIn.values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("{\"a\":\"ب\"}", new String(Files.readAllBytes(MediaStoreStandIn.file.toPath()), "UTF-8"));
    }

    // Small calls

    @Test public void smallCalls() throws Exception {
        Bridge b = new Bridge();
        // open starts a view intent for the URL.
        b.call("open", "https://example.org/x");
        Intent i = shadowOf(b.a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.org/x", i.getDataString());
        b.call("copy", "PROD-42");
        assertEquals("PROD-42", ((ClipboardManager) b.a.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        b.call("share", "hello");
        i = shadowOf(b.a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        // share wraps a text send intent in a chooser.
        assertEquals("hello", ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        Settings.Secure.putString(b.a.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        String id = (String) b.call("deviceId");
        // The id is A followed by 32 hex digits, and the same device gives the same id on the next
        // call.
        assertTrue(id, id.matches("A[0-9a-f]{32}"));
        assertEquals(id, b.call("deviceId"));
        // For this ANDROID_ID value, deviceId answers an empty string.
        Settings.Secure.putString(b.a.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("", b.call("deviceId"));
        b.call("secure", true);
        // secure sets or clears FLAG_SECURE on the window.
        assertNotEquals(0, b.a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        b.call("secure", false);
        assertEquals(0, b.a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    // Page chrome

    @Test public void confirmShowsAYesNoDialog() {
        Bridge b = new Bridge();
        WebChromeClient c = shadowOf(b.a.webView).getWebChromeClient();
        final Boolean[] got = new Boolean[1];
        // onJsConfirm returns true, telling the WebView that the app shows the dialog itself.
        assertTrue(c.onJsConfirm(b.a.webView, "file:///android_asset/index.html", "حفظ التسجيل؟",
                new JsResult(res -> got[0] = res.getResult())));
        // Yes confirms the result with true.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Bridge.idle();
        assertTrue(got[0]);
        JsResult no = new JsResult(res -> {});
        c.onJsConfirm(b.a.webView, "file:///android_asset/index.html", "حفظ التسجيل؟", no);
        // No cancels the result, as the shadow records.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Bridge.idle();
        assertTrue(((ShadowJsResult) Shadow.extract(no)).wasCancelled());
    }

    /** The WebView provider's side of the file chooser, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserResult {
        /**
         * Gives an OK result that has a data URI as a one-element array, and anything else as
         * null.
         */
        @Implementation protected static Uri[] parseResult(int res, Intent data) {
            return res == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    @Config(shadows = ChooserResult.class)
    @Test public void fileChooserHandsThePickedFileOrNullToThePage() {
        Bridge b = new Bridge();
        WebChromeClient c = shadowOf(b.a.webView).getWebChromeClient();
        // Starts as a non-null marker, so a later null proves the callback ran.
        final Object[] got = {"unset"};
        ValueCallback<Uri[]> cb = v -> got[0] = v;
        WebChromeClient.FileChooserParams p = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        assertTrue(c.onShowFileChooser(b.a.webView, cb, p));
        ShadowActivity.IntentForResult r = shadowOf(b.a).getNextStartedActivityForResult();
        assertEquals(MainActivity.FILE_REQ, r.requestCode);
        Uri u = Uri.parse("content://docs/1");
        shadowOf(b.a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(u));
        assertArrayEquals(new Uri[]{u}, (Uri[]) got[0]);
        c.onShowFileChooser(b.a.webView, cb, p);
        // A cancelled pick with no data hands null to the page.
        shadowOf(b.a).receiveResult(shadowOf(b.a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    @Test public void backAsksThePageFirst() {
        Bridge b = new Bridge();
        b.a.onBackPressed();
        // Back first asks the page whether it handled it, as a '1' or '0' string.
        assertEquals("(window.onBack&&window.onBack())?'1':'0'", b.js());
        ValueCallback<String> cb = shadowOf(b.a.webView).getLastEvaluatedJavascriptCallback();
        // evaluateJavascript hands back a JSON-encoded value, hence the quotes; "1" means the page
        // took Back, so the activity stays.
        cb.onReceiveValue("\"1\"");
        assertFalse(b.a.isFinishing());
        // "0" means the page didn't, so the activity finishes.
        cb.onReceiveValue("\"0\"");
        assertTrue(b.a.isFinishing());
    }
}
