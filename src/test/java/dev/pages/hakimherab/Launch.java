/*
 * Starts the app as Android would, under Robolectric: the real MainActivity is created, started
 * and resumed, and what it loaded is printed. Run by the README's start command, not by the tests.
 */
package dev.pages.hakimherab;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        System.out.println("page: " + shadowOf(a.webView).getLastLoadedUrl());
        System.out.println("bridge Android attached: " + (shadowOf(a.webView).getJavascriptInterface("Android") != null));
    }
}
