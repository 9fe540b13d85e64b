/*
 * Checks how the app starts: the launcher's intro screen and its timed hand-off to MainActivity,
 * the custom URL scheme screen, and the session check with and without a network. Each test builds
 * the activity through TestSupport, reads what it started from the activity's shadow, and moves
 * the paused main looper's clock where a delay is involved.
 */
package kr.co.fendarix.kyocharo;

import static kr.co.fendarix.kyocharo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.NetworkInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensMainActivity() throws Exception {
        Intent launch = App.getContext().getPackageManager().getLaunchIntentForPackage(App.getContext().getPackageName());
        // The launch intent resolves to IntroActivity; the action and param extras are what a
        // notification tap would carry, and the intro must copy them into App.notiJson.
        IntroActivity intro = start(IntroActivity.class, launch.putExtra("action", "openUrl").putExtra("param", "http://app.service.example/n"));
        NotificationManager nm = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("noti_channel_id"));
        assertEquals("http://app.service.example/n", App.notiJson.getString("param"));

        // The hand-off runs on the main looper clock: nothing has started at 900 ms, and it has by
        // 1000 ms.
        idleFor(900);
        assertNull(nextStarted(intro));
        idleFor(100);
        Intent next = nextStarted(intro);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
        assertEquals(android.R.anim.fade_in, shadowOf(intro).getPendingTransitionEnterAnimationResourceId());

        // Marks push agreement as answered so MainActivity shows no agree dialog.
        App.setPushAgree("1");
        MainActivity main = start(MainActivity.class, next);
        WebView webView = webView(main);
        assertNotNull(shadowOf(webView).getJavascriptInterface("oozApp"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        System.out.println("MainActivity loads " + lastUrl(main) + " with the oozApp bridge");
        assertEquals(App.getInitUrl(), lastUrl(main));
        // After loading the init URL, MainActivity opens the param kept from the intro in
        // BrowserActivity.
        assertEquals("http://app.service.example/n", nextStarted(main).getStringExtra(BrowserActivity.PARAM_URL));
    }

    @Test
    public void backDuringSplashCancelsIt() {
        IntroActivity intro = start(IntroActivity.class, new Intent());
        intro.onBackPressed();
        // 2000 ms is well past the 1000 ms hand-off, so a start that was still pending would show
        // up here.
        idleFor(2000);
        assertNull(nextStarted(intro));
    }

    @Test
    public void customSchemeScreenFinishesAtOnce() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(App.APP_URL_SCHEME + "://open"));
        String name = App.getContext().getPackageManager().resolveActivity(link, 0).activityInfo.name;
        assertEquals(ExtraCustomUrlSchemeActivity.class.getName(), name);
        // create() runs only onCreate; the screen must already be finishing by then.
        assertTrue(Robolectric.buildActivity(ExtraCustomUrlSchemeActivity.class, link).create().get().isFinishing());
    }

    @Test
    public void sessionCheckerGoesOnWhenOnline() {
        SessionCheckerActivity checker = start(SessionCheckerActivity.class, new Intent());
        assertEquals(MainActivity.class.getName(), nextStarted(checker).getComponent().getClassName());
        assertTrue(checker.isFinishing());
    }

    @Test
    public void sessionCheckerShowsNetworkErrorWhenOffline() {
        // Kept so the connection can be restored before the second retry.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        offline();
        SessionCheckerActivity checker = start(SessionCheckerActivity.class, new Intent());
        Intent next = nextStarted(checker);
        assertEquals(NetworkErrorActivity.class.getName(), next.getComponent().getClassName());
        // getNextStartedActivity removes what it returns, so null here means only one screen was
        // started.
        assertNull(nextStarted(checker));
        NetworkErrorActivity error = start(NetworkErrorActivity.class, next);
        error.findViewById(R.id.retryButton).performClick();
        // The first retry, still offline, shows the network error message as a toast.
        assertEquals(text(R.string.network_error_message), toast());
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        error.findViewById(R.id.retryButton).performClick();
        // Once online again, retry goes back to the session check and closes the error screen.
        assertEquals(SessionCheckerActivity.class.getName(), nextStarted(error).getComponent().getClassName());
        assertTrue(error.isFinishing());
    }
}
