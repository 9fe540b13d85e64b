/*
 * Robolectric tests for MainActivity's screen: the push-consent pop-up on first start,
 * notification actions carried by App.notiJson or intent extras, the navigator bar buttons, hiding
 * on scroll, back-key order, redirectRoot handling, the offline dialog and the title bar. Tests
 * start the activity, feed events to the WebView's clients or press views, and check the last
 * loaded URL, started intents, toasts and view state.
 */
package kr.co.fendarix.kyocharo;

import static kr.co.fendarix.kyocharo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void pushAgreeDialogOpensUntilAnswered() {
        // A first start loads the start URL and opens BrowserDialogActivity on the push-consent
        // URL at 360 by 380.
        MainActivity main = start(MainActivity.class, new Intent());
        assertEquals(App.getInitUrl(), lastUrl(main));
        Intent dialog = nextStarted(main);
        assertEquals(BrowserDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(AppUrl.PUSH_AGREE_URL, dialog.getStringExtra(BrowserActivity.PARAM_URL));
        assertEquals(360, dialog.getIntExtra(BrowserActivity.WIDTH, 0));
        assertEquals(380, dialog.getIntExtra(BrowserActivity.HEIGHT, 0));

        // A second main activity starts nothing.
        assertNull(nextStarted(main()));
    }

    @Test
    public void notificationActionsAreHandledOnOpen() throws Exception {
        // A pending notification is handled when the activity opens: openUrl starts
        // BrowserActivity on its param, and notiJson is cleared afterwards.
        App.notiJson = new JSONObject().put("action", "openUrl").put("param", "http://app.service.example/a");
        Intent opened = nextStarted(main());
        assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://app.service.example/a", opened.getStringExtra(BrowserActivity.PARAM_URL));
        assertNull(App.notiJson);

        // The same actions also arrive as intent extras, at start and through onNewIntent;
        // openBrowser hands the URL to an outside app.
        MainActivity main = start(MainActivity.class, new Intent().putExtra("action", "openBrowser").putExtra("param", "http://other.example/"));
        opened = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://other.example/", opened.getDataString());

        main.onNewIntent(new Intent().putExtra("action", "openUrl").putExtra("param", "http://app.service.example/b"));
        assertEquals("http://app.service.example/b", nextStarted(main).getStringExtra(BrowserActivity.PARAM_URL));
    }

    @Test
    public void navigatorFollowsPageAndHistory() {
        MainActivity main = main();
        WebView webView = webView(main);
        ProgressBar progressBar = main.findViewById(R.id.progressBar);
        // The progress bar mirrors onProgressChanged.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 42);
        assertEquals(42, progressBar.getProgress());

        // With two history entries, finishing the second page lights the previous button, and
        // pressing it steps back once.
        shadowOf(webView).pushEntryToHistory(App.getInitUrl());
        shadowOf(webView).pushEntryToHistory("http://app.service.example/2");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://app.service.example/2");
        ImageButton prev = main.findViewById(R.id.prevButton);
        assertEquals(R.drawable.btn_prev_on, shadowOf(prev.getDrawable()).getCreatedFromResId());
        main.findViewById(R.id.prevButton).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // Back at the first entry the previous icon goes off, and the next icon lights because a
        // forward entry remains.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, App.getInitUrl());
        assertEquals(R.drawable.btn_prev, shadowOf(prev.getDrawable()).getCreatedFromResId());
        ImageButton next = main.findViewById(R.id.nextButton);
        assertEquals(R.drawable.btn_next_on, shadowOf(next.getDrawable()).getCreatedFromResId());
        next.performClick();
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());

        // Reload reloads the WebView once, and the out button opens a chooser.
        main.findViewById(R.id.reloadButton).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        main.findViewById(R.id.outButton).performClick();
        assertEquals(Intent.ACTION_CHOOSER, nextStarted(main).getAction());

        webView.loadUrl("http://app.service.example/3");
        main.findViewById(R.id.homeButton).performClick();
        assertEquals(App.getInitUrl(), lastUrl(main));
        // Home loads the start URL, and history is cleared once that page finishes.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, App.getInitUrl());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());

        // Offline, reload leaves the count at 1 and shows the network-error toast instead.
        offline();
        main.findViewById(R.id.reloadButton).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(text(R.string.network_error_message), toast());
    }

    @Test
    public void scrollingHidesAndShowsNavigator() throws Exception {
        MainActivity main = main();
        WebView webView = webView(main);
        View navigator = main.findViewById(R.id.navigator);
        // The page is finished and 500 ms of looper time pass before scrolling starts.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, App.getInitUrl());
        idleFor(500);
        // Scrolling down by 300 hides the navigator; after a real 150 ms pause, scrolling up to
        // 200 shows it again.
        webView.scrollTo(0, 300);
        assertEquals(View.GONE, navigator.getVisibility());
        Thread.sleep(150);
        webView.scrollTo(0, 200);
        assertEquals(View.VISIBLE, navigator.getVisibility());
        // Reaching the top after a downward jump also leaves it shown.
        webView.scrollTo(0, 400);
        webView.scrollTo(0, 0);
        assertEquals(View.VISIBLE, navigator.getVisibility());
    }

    @Test
    public void backKeyOrder() {
        // With history, back steps the WebView back.
        MainActivity main = main();
        WebView webView = webView(main);
        shadowOf(webView).pushEntryToHistory(App.getInitUrl());
        shadowOf(webView).pushEntryToHistory("http://app.service.example/2");
        main.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // With the private flag on, back calls the page's "_onBackPressed" with an empty string
        // instead.
        main.setIsPrivateOnBackPressed(true);
        main.onBackPressed();
        assertEquals(callback("_onBackPressed", "\"\""), lastUrl(main));
        main.setIsPrivateOnBackPressed(false);

        // The finish flag outranks history: the first press shows the exit toast and the second
        // finishes, with no further goBack call.
        main._isFinishOnBackPressed = true;
        main.onBackPressed();
        assertEquals(text(R.string.confirm_message_for_end), toast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void newIntentLoadsRedirectRootOfTheSameHostOnly() throws Exception {
        MainActivity main = main();
        // redirectRoot is loaded when its host matches the app's host regardless of case.
        main.onNewIntent(new Intent().putExtra("redirectRoot", "https://APP.service.example/x"));
        assertEquals("https://APP.service.example/x", lastUrl(main));
        // A different host, and a javascript: URL that names the app's host, are both ignored,
        // leaving the earlier URL.
        main.onNewIntent(new Intent().putExtra("redirectRoot", "http://evil.example/"));
        main.onNewIntent(new Intent().putExtra("redirectRoot", "javascript://app.service.example/%0aalert(1)"));
        assertEquals("https://APP.service.example/x", lastUrl(main));

        // An intent without extras still handles a pending redirect notification by loading its
        // param.
        App.notiJson = new JSONObject().put("action", "redirect").put("param", "http://app.service.example/n");
        main.onNewIntent(new Intent());
        idle();
        assertEquals("http://app.service.example/n", lastUrl(main));
    }

    @Test
    public void pageFinishingOfflineShowsNetworkErrorDialog() {
        MainActivity main = main();
        WebView webView = webView(main);
        // Finishing a page while offline makes the WebView invisible and shows NetworkErrorDialog.
        offline();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, App.getInitUrl());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NetworkErrorDialog && dialog.isShowing());
        // Retry reloads once and closes the dialog.
        dialog.findViewById(R.id.retryButton).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertFalse(dialog.isShowing());

        // Cancel closes the dialog without another reload.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, App.getInitUrl());
        dialog.findViewById(R.id.cancelButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void titleBarShownWhenAsked() {
        // enableTitleBar returns an object whose setTitle is called in the same chain; false hides
        // the bar, and true shows it with the title text.
        MainActivity main = main();
        main.enableTitleBar(false).setTitle("t0");
        assertEquals(View.GONE, main.findViewById(R.id.titleBar).getVisibility());
        main.enableTitleBar(true).setTitle("제목");
        assertEquals(View.VISIBLE, main.findViewById(R.id.titleBar).getVisibility());
        assertEquals("제목", ((android.widget.TextView) main.findViewById(R.id._title)).getText().toString());
    }
}
