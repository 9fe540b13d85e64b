/*
 * Robolectric tests for JavascriptBridge, the object registered on the main WebView under the name
 * "oozApp" and called by page scripts. Each test drives bridge methods, drains the main looper
 * with idle() and then checks the WebView, the activity flags, toasts or started intents. The
 * sub-browser tests follow a round trip: the main page opens a BrowserActivity, that activity's
 * own bridge finishes it with a result, and the result fed back to the main activity becomes a
 * callback on the main page.
 */
package kr.co.fendarix.kyocharo;

import static kr.co.fendarix.kyocharo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private MainActivity main;
    private WebView webView;
    private JavascriptBridge bridge;

    /**
     * A fresh main activity and WebView are built before each test, and the bridge is read back
     * from the interface registered on that WebView.
     */
    @Before
    public void setUp() {
        main = main();
        webView = webView(main);
        bridge = (JavascriptBridge) shadowOf(webView).getJavascriptInterface("oozApp");
    }

    @Test
    public void storedValuesAreKeptInKcrapp() {
        // The four values are written to the "kcrapp" preferences, and kcrid is also added to the
        // start URL as a query parameter.
        bridge.setKcrid("k-1");
        bridge.setPushAgree("0");
        bridge.setAppSessToken("s-1");
        bridge.setAgreePushDate("2024-01-02");
        assertEquals("k-1", bridge.getKcrid());
        assertEquals("0", bridge.getPushAgree());
        assertEquals("s-1", bridge.getAppSessToken());
        assertEquals("2024-01-02", bridge.getAgreePushDate());
        assertEquals("k-1", App.getContext().getSharedPreferences("kcrapp", Context.MODE_PRIVATE).getString("kcrid", null));
        assertEquals("https://app.service.example/?kcrid=k-1", App.getInitUrl());
    }

    @Test
    public void appInfo() {
        assertEquals("android", bridge.appOsType());
        assertEquals("kcrapp", bridge.appName());
        assertEquals("kr.co.fendarix.kyocharo", bridge.appPackageName());
        assertEquals("2.6.8", bridge.appVersion());
        assertEquals("kyocharoapp", bridge.getAppUrlScheme());
        assertTrue(bridge.enableWebLogin());
    }

    @Test
    public void pageControl() {
        // Bridge effects are asserted only after idle() drains the main looper;
        // loadUrlWithResetHistory also raises the activity's history-reset flag.
        bridge.message("hi");
        assertEquals("hi", toast());
        bridge.send("c", "{\"a\":1}");
        bridge.loadUrlWithResetHistory("http://app.service.example/r");
        idle();
        assertEquals("http://app.service.example/r", lastUrl(main));
        assertTrue(main._isRequestResetWebViewHistory);
        bridge.loadUrl("http://app.service.example/l");
        bridge.clearHistory();
        bridge.reload();
        // retry loads App.webViewLastUrl instead of reloading, so the reload count stays at the
        // single call made by reload.
        App.webViewLastUrl = "http://app.service.example/last";
        bridge.retry();
        bridge.setFinishOnBackPress(true);
        bridge.usePrivateBackPressed();
        bridge.enableZoom();
        bridge.sendShare("공유할 글");
        idle();
        assertEquals("http://app.service.example/last", lastUrl(main));
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertTrue(main._isFinishOnBackPressed);
        assertTrue(main._isPrivateOnBackPressed);
        assertTrue(webView.getSettings().supportZoom());
        // sendShare starts a chooser, and the text travels inside the intent it wraps under
        // EXTRA_INTENT.
        Intent share = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("공유할 글", share.getStringExtra(Intent.EXTRA_TEXT));

        // message("") sets the latest toast to an empty one, so each network-error check below
        // sees a fresh toast; offline, neither reload nor retry reaches the WebView, and the
        // reload count stays at 1.
        offline();
        bridge.message("");
        bridge.reload();
        idle();
        assertEquals(text(R.string.network_error_message), toast());
        bridge.message("");
        bridge.retry();
        idle();
        assertEquals(text(R.string.network_error_message), toast());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void goBackStepsHistoryThenLeaves() {
        // While the WebView has history, goBack and goBackOrClose both step back, giving two
        // calls.
        shadowOf(webView).setCanGoBack(true);
        bridge.goBack();
        bridge.goBackOrClose();
        idle();
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        // Without history, goBack only shows the confirm-to-exit toast, whereas goBackOrClose
        // finishes the activity.
        shadowOf(webView).setCanGoBack(false);
        bridge.goBack();
        idle();
        assertEquals(text(R.string.confirm_message_for_end), toast());
        assertFalse(main.isFinishing());
        bridge.goBackOrClose();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void closeFinishes() {
        bridge.close();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void datePickerAnswersTheChosenDay() throws Exception {
        // The call is made from a separate thread, and the dialog only appears after idle(), so
        // the bridge hands the dialog to the main thread.
        Thread bridgeThread = new Thread(() -> bridge.chooseDatePicker("d1", "2024-03-05"));
        bridgeThread.start();
        bridgeThread.join();
        idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker month is zero-based, so the third month of the given day reads 2.
        assertEquals(2, dialog.getDatePicker().getMonth());
        // Choosing month index 11 and day 9 answers "_val" with the month written as 12 and the
        // day zero-padded to 09, along with the caller's id.
        dialog.updateDate(2024, 11, 9);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(callback("_val", "{\"id\":\"d1\",\"val\":\"2024-12-09\"}"), lastUrl(main));
    }

    @Test
    public void subBrowserOpensAndAnswersTheOpener() {
        // openBrowser hands the URL to an outside app through a view intent carrying it as data.
        bridge.openBrowser("http://other.example/");
        idle();
        assertEquals("http://other.example/", nextStarted(main).getDataString());
        // With zero width and height the post form opens a BrowserActivity that makes no loadUrl
        // call, so its last URL stays null.
        bridge.openUrlWithPostString("http://app.service.example/post", "a=1", 0, 0);
        idle();
        assertNull(lastUrl(start(BrowserActivity.class, nextStarted(main))));
        // Given a width and height, openUrl opens BrowserDialogActivity, which converts both to
        // pixels with dipToPixcel and hides its progress bar.
        bridge.openUrl("http://app.service.example/pop", 300, 200);
        idle();
        BrowserDialogActivity popup = start(BrowserDialogActivity.class, nextStarted(main));
        assertEquals(App.dipToPixcel(300), popup.findViewById(R.id.browserLayout).getLayoutParams().width);
        assertEquals(App.dipToPixcel(200), popup.findViewById(R.id.browserLayout).getLayoutParams().height);
        assertEquals(View.GONE, popup.findViewById(R.id.progressBar).getVisibility());
        // With zero size, openUrl opens a full BrowserActivity that loads the URL and registers
        // its own oozApp bridge.
        bridge.openUrl("http://app.service.example/sub", 0, 0);
        idle();
        Intent get = nextStarted(main);
        BrowserActivity browser = start(BrowserActivity.class, get);
        assertEquals("http://app.service.example/sub", lastUrl(browser));
        assertNotNull(shadowOf(webView(browser)).getJavascriptInterface("oozApp"));

        JavascriptBridge sub = (JavascriptBridge) shadowOf(webView(browser)).getJavascriptInterface("oozApp");
        // sendOpener finishes the sub browser with RESULT_OK, and once that result reaches the
        // main activity, the main page receives the named callback with the JSON.
        sub.sendOpener("picked", "{\"id\":7}");
        idle();
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        shadowOf(main).receiveResult(get, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        assertEquals(callback("picked", "{\"id\":7}"), lastUrl(main));

        // closeAndRedirect answers the opener through the "_redirect" callback, with the URL
        // quoted as a JSON string.
        sub.closeAndRedirect("http://app.service.example/next");
        idle();
        shadowOf(main).receiveResult(get, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        assertEquals(callback("_redirect", org.json.JSONObject.quote("http://app.service.example/next")), lastUrl(main));
    }

    @Test
    public void subBrowserBackKey() {
        // In the sub browser the back key first steps back through history; with the private flag
        // on, it calls the page's "_onBackPressed" with an empty string instead.
        BrowserActivity browser = start(BrowserActivity.class, new Intent().putExtra(BrowserActivity.PARAM_URL, "http://app.service.example/sub"));
        WebView sub = webView(browser);
        shadowOf(sub).setCanGoBack(true);
        browser.onBackPressed();
        assertEquals(1, shadowOf(sub).getGoBackInvocations());
        browser.setIsPrivateOnBackPressed(true);
        browser.onBackPressed();
        assertEquals(callback("_onBackPressed", "\"\""), lastUrl(browser));
        // With the flag off and no history left, back finishes the activity.
        browser.setIsPrivateOnBackPressed(false);
        shadowOf(sub).setCanGoBack(false);
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }
}
