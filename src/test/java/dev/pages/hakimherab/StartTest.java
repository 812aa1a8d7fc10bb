package dev.pages.hakimherab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void loadsThePageWithTheBridge() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("file:///android_asset/index.html", shadowOf(a.webView).getLastLoadedUrl());
        assertNotNull(shadowOf(a.webView).getJavascriptInterface("Android"));
        assertEquals("dev.pages.hakimherab", a.getPackageName());
        assertNotNull(a.getAssets().open("index.html"));
    }
}
