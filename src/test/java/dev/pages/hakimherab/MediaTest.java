/*
 * Drives the media calls through Bridge under Robolectric and checks the JSON each call hands back
 * to the page. A camera photo written through the media provider comes back at most 400000 bytes,
 * and a cancelled video capture reports only a cancel flag. Gallery picks refuse an oversized
 * video and shrink a large image. writePhoto makes a JPEG that stays large because random pixels
 * compress poorly, and media pulls the JSON argument out of the script line the bridge awaits.
 */
package dev.pages.hakimherab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;

/** Camera media and the gallery: a picture comes back shrunk, a video within its cap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
    /** A noisy photo, as large as a phone's camera writes. */
    static void writePhoto(OutputStream o) throws Exception {
        // A 2000 by 1500 bitmap with a random colour in every pixel; at JPEG quality 95 it stays
        // above the 400000 bytes the first test checks before the shrink.
        Bitmap bm = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
        int[] px = new int[2000 * 1500];
        // Seed 1 makes the photo, and so its size, the same on every run.
        Random r = new Random(1);
        // A random 24-bit colour with the alpha byte forced opaque.
        for (int i = 0; i < px.length; i++) px[i] = 0xff000000 | r.nextInt(0x1000000);
        bm.setPixels(px, 0, 2000, 0, 0, 2000, 1500);
        bm.compress(Bitmap.CompressFormat.JPEG, 95, o);
        // The stream is closed here, so callers can pass one inline, as both tests do.
        o.close();
    }

    static JSONObject media(Bridge b) throws Exception {
        // Waits for the script line that calls window.__media. The search for '(' starts at index
        // 20, which is past the first window.__media, so it finds the call's own parenthesis.
        String js = b.await("window.__media&&window.__media(");
        // The argument is a JSON string literal. It is wrapped as the value of key j and parsed
        // once to unquote it, then parsed again as the object; the last character, the closing
        // parenthesis, is dropped.
        return new JSONObject(new JSONObject("{\"j\":" + js.substring(js.indexOf('(', 20) + 1, js.length() - 1) + "}").getString("j"));
    }

    @Test public void cameraPhotoIsWrittenThroughTheProviderAndShrunk() throws Exception {
        Bridge b = new Bridge(Manifest.permission.CAMERA);
        b.call("mediaCam", "image");
        ShadowActivity.IntentForResult r = shadowOf(b.a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri names pendFile under the media provider's authority, so the camera writes
        // straight into that file.
        assertEquals("content://app.example.media/" + b.a.pendFile.getName(), out.toString());
        // Without the write grant the camera app could not open the Uri for writing.
        assertNotEquals(0, r.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The camera app writes its picture where it was told to.
        writePhoto(b.a.getContentResolver().openOutputStream(out));
        // Before any result arrives, pendFile still holds the full-size photo.
        assertTrue(b.a.pendFile.length() > 400000);
        // The data intent is null because the picture is already in pendFile.
        shadowOf(b.a).receiveResult(r.intent, Activity.RESULT_OK, null);
        JSONObject j = media(b);
        assertEquals("image", j.getString("kind"));
        File f = new File(b.a.mdir(), j.getString("name"));
        // The reported size must equal the size of the named file in mdir, and that size must be
        // within the cap.
        assertEquals(f.length(), j.getLong("size"));
        assertTrue(j.getLong("size") <= 400000);

        b.call("mediaCam", "video");
        r = shadowOf(b.a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, r.intent.getAction());
        shadowOf(b.a).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        // A cancelled capture yields an object holding only the cancel flag.
        assertEquals("{\"cancel\":true}", media(b).toString());
    }

    @Test public void galleryCapsVideosAndShrinksImages() throws Exception {
        Bridge b = new Bridge();
        // 3300000 zero bytes: only the length matters for the size check, not the content.
        Files.write(new File(b.a.mdir(), "big.mp4").toPath(), new byte[3300000]);
        writePhoto(Files.newOutputStream(new File(b.a.mdir(), "pic.jpg").toPath()));
        b.call("mediaPick");
        ShadowActivity.IntentForResult r = shadowOf(b.a).getNextStartedActivityForResult();
        // Both results below are delivered against this one pick request.
        assertEquals(MainActivity.MEDIA_PICK, r.requestCode);
        // The project's own provider stands in for the gallery's: it types .mp4 as a video.
        shadowOf(b.a).receiveResult(r.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://app.example.media/big.mp4")));
        // The oversized video is refused with err big instead of being returned.
        assertEquals("{\"err\":\"big\"}", media(b).toString());
        shadowOf(b.a).receiveResult(r.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://app.example.media/pic.jpg")));
        // The second result on the same request is handled on its own and comes back shrunk.
        JSONObject j = media(b);
        assertEquals("image", j.getString("kind"));
        assertTrue(j.getLong("size") <= 400000);
    }
}
