/*
 * Robolectric tests for how the main WebView's client routes links, how downloads are queued, how
 * pop-up windows behave and how fullscreen video is shown and hidden. Most routing tests call both
 * forms of shouldOverrideUrlLoading through route and then check the returned flags together with
 * the intents the activity started. Downloads wait on a permission answer given by
 * answerPermissions before anything reaches DownloadManager. newWindow drives onCreateWindow with
 * a real Message and WebViewTransport to obtain the pop-up WebView.
 */
package kr.co.fendarix.kyocharo;

import static kr.co.fendarix.kyocharo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    private MainActivity main;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        main = main();
        webView = webView(main);
        client = shadowOf(webView).getWebViewClient();
    }

    /** Both forms of shouldOverrideUrlLoading; the request form sees the link as a redirect. */
    private boolean[] route(String url) {
        // The string form is called first, so intents it starts come out of nextStarted before
        // those started by the request form.
        return new boolean[]{client.shouldOverrideUrlLoading(webView, url), client.shouldOverrideUrlLoading(webView, request(url))};
    }

    @Test
    public void phoneMailAndSmsOpenTheirApps() {
        // Each scheme, upper case SMS included, is consumed by both forms, and each form starts
        // its own view intent carrying the same URL, so two intents are read per URL.
        for (String url : new String[]{"tel:0212345678", "mailto:a@b.example", "SMS:010"}) {
            assertArrayEquals(new boolean[]{true, true}, route(url));
            for (int i = 0; i < 2; i++) {
                Intent view = nextStarted(main);
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                assertEquals(url, view.getDataString());
            }
        }
        // With activity checking on, starting an intent no app can take throws, yet tel still
        // returns true, so that failure does not escape the client.
        shadowOf(App.getApplication()).checkActivities(true);
        assertArrayEquals(new boolean[]{true, true}, route("tel:010"));
    }

    @Test
    public void webLinksAreKeptOnlyWhenBackableOrRedirected() {
        // A web link in a WebView without back history returns false and is left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://app.service.example/a"));
        // With back history, the client takes the link, records it in App.webViewLastUrl and loads
        // it itself.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://app.service.example/b"));
        assertEquals("http://app.service.example/b", App.webViewLastUrl);
        assertEquals("http://app.service.example/b", lastUrl(main));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://app.service.example/c")));
        assertEquals("https://app.service.example/c", App.webViewLastUrl);
        // In the request form the redirect flag decides: with back history still on, a
        // non-redirect returns false and loads nothing, leaving the previous URL.
        assertFalse(client.shouldOverrideUrlLoading(webView, new Request("https://app.service.example/d", false)));
        assertEquals("https://app.service.example/c", lastUrl(main));
    }

    @Test
    public void marketLinksAskBeforeInstalling() {
        // Market links are consumed, but nothing starts until the install dialog's positive button
        // is pressed.
        assertArrayEquals(new boolean[]{true, true}, route("market://details?id=a.b"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.confirm_install), shadowOf(dialog).getMessage());
        assertNull(nextStarted(main));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=a.b", nextStarted(main).getDataString());
    }

    @Test
    public void otherSchemesGoToTheAppThatTakesThem() {
        // Activity checking is on, so the xpay intent only starts because the registered filter
        // matches it; the intent carries CATEGORY_BROWSABLE and no explicit component.
        shadowOf(App.getApplication()).checkActivities(true);
        ComponentName pay = new ComponentName("x.pay", "x.pay.Pay");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(pay);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(pay, filter("xpay"));
        assertArrayEquals(new boolean[]{true, true}, route("xpay://pay?id=1"));
        Intent started = nextStarted(main);
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(started.getComponent());

        // An unknown scheme is still consumed, whereas ispmobile returns false and shows no
        // dialog.
        assertArrayEquals(new boolean[]{true, true}, route("unknown://x"));
        assertArrayEquals(new boolean[]{false, false}, route("ispmobile://TID=1"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new boolean[]{true, true}, route("intent://scan/#Intent;scheme=zxing;package=x.scanner;end"));
        shadowOf(App.getApplication()).checkActivities(false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://search?q=x.scanner", nextStarted(main).getDataString());
    }

    @Test
    public void downloadsOfPageAndNewWindowAreQueued() {
        // The first download only asks for permission; a denial shows a toast and queues no
        // request.
        DownloadListener page = shadowOf(webView).getDownloadListener();
        page.onDownloadStart("http://app.service.example/f?id=1", "UA", "attachment; filename=\"a.pdf\"", "application/pdf", 10);
        assertNull(toast());
        answerPermissions(main, false);
        assertEquals(text(R.string.permission_denied_message), toast());
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(dm).getRequestCount());

        // Once permission is granted, the page download and the pop-up window's download are both
        // queued.
        page.onDownloadStart("http://app.service.example/f?id=1", "UA", "attachment; filename=\"a.pdf\"", "application/pdf", 10);
        answerPermissions(main, true);
        shadowOf(newWindow()).getDownloadListener().onDownloadStart("http://app.service.example/b.zip", "UA2", null, "application/zip", 10);
        assertEquals(2, shadowOf(dm).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        // The page's user agent is sent as a header, and the title and the destination under
        // Download come from the filename in Content-Disposition.
        assertTrue(request.getRequestHeaders().contains(new android.util.Pair<>("User-Agent", "UA")));
        assertEquals("a.pdf", request.getTitle().toString());
        assertTrue(request.getDestination().getPath().endsWith("Download/a.pdf"));
        // Without Content-Disposition, the title is the last segment of the URL path.
        assertEquals("b.zip", shadowOf(shadowOf(dm).getRequest(1)).getTitle().toString());
        assertEquals(text(R.string.download_file_guide_message), toast());
    }

    @Test
    public void newWindowOpensItsFirstNavigationInTheBrowser() {
        // The pop-up is a separate WebView, and the first page it starts is handed to an outside
        // app through a view intent instead of loading there.
        WebView window = newWindow();
        assertNotSame(webView, window);
        shadowOf(window).getWebViewClient().onPageStarted(window, "http://ad.example/", null);
        Intent browser = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://ad.example/", browser.getDataString());
    }

    @Test
    public void fullscreenVideoCoversTheScreenAndRestores() {
        // Showing the video adds it to the decor view, hides the navigator, lets the sensor choose
        // the orientation and changes the system UI flags.
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        View video = new View(main);
        boolean[] hidden = {false};
        View decor = main.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(decor, video.getParent());
        assertEquals(View.GONE, main.findViewById(R.id.navigator).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.getRequestedOrientation());
        assertNotEquals(flags, decor.getSystemUiVisibility());

        // Hiding reverses every step and calls the callback passed to onShowCustomView.
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertEquals(flags, decor.getSystemUiVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertEquals(View.VISIBLE, main.findViewById(R.id.navigator).getVisibility());
    }

    private WebView newWindow() {
        // The message targets a main-looper handler, and idle() lets it run before the transport's
        // WebView is read.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        message.obj = transport;
        // onCreateWindow must return true and place the new WebView in the transport.
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
        idle();
        return transport.getWebView();
    }

    /**
     * VIEW with BROWSABLE and DEFAULT lets an implicit browsable intent for the scheme resolve to
     * the registered activity.
     */
    private static IntentFilter filter(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        return filter;
    }

    private static WebResourceRequest request(String url) {
        return new Request(url, true);
    }

    /**
     * Only the URL and the redirect flag vary; the request is always a main-frame GET with a
     * gesture and null headers.
     */
    private static class Request implements WebResourceRequest {
        private final String url;
        private final boolean redirect;

        Request(String url, boolean redirect) {
            this.url = url;
            this.redirect = redirect;
        }

        public Uri getUrl() { return Uri.parse(url); }
        public boolean isForMainFrame() { return true; }
        public boolean isRedirect() { return redirect; }
        public boolean hasGesture() { return true; }
        public String getMethod() { return "GET"; }
        public Map<String, String> getRequestHeaders() { return null; }
    }
}
