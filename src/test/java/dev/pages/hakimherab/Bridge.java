/*
 * Lets tests act as the web page. The constructor grants the given permissions and only then sets
 * up MainActivity, so its startup sees them. call invokes, by reflection, a method on the object
 * the activity registered as "Android". js, await and grant read or drive the page callbacks, and
 * each of them idles the main looper so posted work has run before the test looks.
 */
package dev.pages.hakimherab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/** The page's side of MainActivity: calls the bridge "Android" and reads what comes back. */
class Bridge {
    final MainActivity a;
    String seen = "";

    Bridge(String... granted) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(granted);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Picks the first public method with this name and argument count, so overloads with the same
     * count aren't told apart.
     */
    Object call(String name, Object... args) throws Exception {
        Object o = shadowOf(a.webView).getJavascriptInterface("Android");
        for (Method m : o.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object r = m.invoke(o, args);
                idle();
                return r;
            }
        throw new AssertionError("no bridge call " + name);
    }

    String js() {
        idle();
        return shadowOf(a.webView).getLastEvaluatedJavascript();
    }

    /** Waits for a new call of the page with the given start, as a worker thread answers later. */
    String await(final String start) throws Exception {
        final String before = seen;
        // A reply counts only if it is a different string object from the one last seen and has
        // the given start. After 20 seconds the wait simply ends, and the caller's assertion fails
        // instead.
        waitFor(() -> { String j = shadowOf(a.webView).getLastEvaluatedJavascript(); return j != null && j != before && j.startsWith(start); });
        return seen = js();
    }

    void grant(int rc, String perm) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perm);
        a.onRequestPermissionsResult(rc, new String[]{perm}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void waitFor(BooleanSupplier c) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !c.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }
}
