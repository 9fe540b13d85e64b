/*
 * Helpers the Robolectric tests share: starting screens, running the paused main looper, switching
 * the network off, granting or answering permission requests, and reading what a screen started,
 * loaded or toasted.
 */
package kr.co.fendarix.kyocharo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Short ways into the app's screens for the tests. */
final class TestSupport {
    static void idle() {
        // Runs each task on the main looper that is due at the current fake time; the clock does
        // not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Moves the main looper's clock forward and runs the tasks that come due, such as a
        // delayed splash hand-off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static void offline() {
        // A null active network is how the connectivity shadow reports no connection.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    static void grant(String... permissions) {
        shadowOf(App.getApplication()).grantPermissions(permissions);
    }

    /** Answers the system's permission request, the activity's newest start, as a user would: all granted or all refused. */
    static void answerPermissions(Activity activity, boolean granted) {
        Intent ask = nextStarted(activity);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        String[] names = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (granted) {
            // Granting before the result matters: a callback that checks the permissions again, as
            // TedPermission's request fragment does, must already see them granted.
            grant(names);
        }
        int[] results = new int[names.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // receiveResult routes the answer to the request that started it, so the activity's
        // permission callback gets these names and results.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // Runs what the callback posted to the main looper.
        idle();
    }

    static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** MainActivity with the push-agree dialog already answered. */
    static MainActivity main() {
        App.setPushAgree("1");
        return start(MainActivity.class, new Intent());
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id._webView);
    }

    static String lastUrl(Activity activity) {
        // Also records javascript: URLs, which is how page callbacks are read.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    static Intent nextStarted(Activity activity) {
        // Removes the intent it returns; null when nothing else was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(int id) {
        return App.getResourceString(id);
    }

    static String callback(String code, String data) {
        // data goes in raw, so it must already be JavaScript text: callback("c1", "{}") gives
        // javascript:OOZ.App.callback("c1", {});
        return String.format("javascript:OOZ.App.callback(\"%s\", %s);", code, data);
    }
}
