/*
 * Sets up a WebView for a NavigatorActivity: page settings and cookies, file downloads through
 * DownloadManager after a storage-permission check, scheme-based URL routing, page start and
 * finish hooks, and a scroll listener that hides and shows the activity's toolbar. URLs are routed
 * by scheme: tel, mailto and sms go to external apps, market links go through an install dialog,
 * other non-web schemes become restricted intents, and http, https and javascript stay in the
 * WebView. State is shared through the activity's flags, App.webViewLastUrl and the static
 * scrolledTime. onPageStarted turns the toolbar flag off, and on Android M and later
 * onPageFinished turns it back on 500 ms later.
 */
package kr.co.fendarix.kyocharo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.net.URISyntaxException;
import java.util.ArrayList;

public class WebViewInitializer
{
    /**
     * Minimum gap in milliseconds after the last scroll-driven hide or show before an upward
     * scroll may show the toolbar again.
     */
    private static final long WAITING_TIME_OF_END = 100;
    /**
     * Static, so it is shared by every WebView set up through init; it holds the
     * System.currentTimeMillis() of the last scroll-driven hide or show.
     */
    private static long scrolledTime;

    /**
     * Call this once per WebView before loading content; passing a null activityReloadable turns
     * off the network error dialog.
     */
    public static void init(final WebView webView, final ProgressBar progressBar, final NavigatorActivity activity, final ActivityReloadable activityReloadable)
    {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // 자바스크립트 허용
        webSettings.setSupportZoom(false);      // 줌 사용 안함
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setTextZoom(100);           // 웹 콘텐츠 크기 비율(퍼센트)
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);   // 자바스크립트가 Window.open()을 사용할 수 있도록 한다. 기본값은 false.

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Both calls exist only from API 21, hence the version guard; third-party cookies are
            // enabled per WebView, not globally.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);    // HTTPS 페이지에서 HTTP 콘텐츠 사용 안함
        }

        webSettings.setSaveFormData(false);     // 폼 데이터 저장 안함
        webView.clearFormData();                // Autoform 내역 지움

        webView.setVerticalScrollBarEnabled(false);     // 세로 스크롤바 표시설정
        webView.setHorizontalScrollBarEnabled(false);   // 가로 스크롤바 표시설정

        // Null when no reloadable was given, so every later use of the dialog checks for null
        // first.
        final NetworkErrorDialog networkErrorDialog = (activityReloadable == null) ? null : new NetworkErrorDialog(activity, activityReloadable);

        // Set the chrome client
        webView.setWebChromeClient(new MyWebChromeClient(activity, progressBar));

        // Set the download listener
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, long contentLength)
            {
                // The permission check completes asynchronously; the download is queued only in
                // onPermissionGranted, and a denial does nothing beyond TedPermission's denied
                // message.
                TedPermission.with(activity)
                    .setPermissionListener(new PermissionListener()
                    {
                        @Override
                        public void onPermissionGranted()
                        {
                            Request request = new Request(Uri.parse(url));
                            request.setMimeType(mimetype);
                            // DownloadManager fetches the file outside the WebView, so the
                            // WebView's cookies and user agent are copied onto the request to keep
                            // the same session.
                            String cookies = CookieManager.getInstance().getCookie(url);
                            request.addRequestHeader("cookie", cookies);
                            request.addRequestHeader("User-Agent", userAgent);
                            request.setDescription("Downloading file...");
                            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
                            // The same guessed file name is used as the notification title and as
                            // the file name in the public Downloads directory.
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                            DownloadManager dm = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
                            dm.enqueue(request);
                            App.message(App.getResourceString(R.string.download_file_guide_message));

                            progressBar.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onPermissionDenied(ArrayList<String> deniedPermissions)
                        {
                        }
                    })
                    .setDeniedMessage(R.string.permission_denied_message)
                    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .check();
            }
        });

        webView.setWebViewClient(new WebViewClient()
        {
            /**
             * shouldOverrideUrlLoading taking a url string
             *
             * @param webView view
             * @param url     url being requested
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url)
            {
                // The lowercased copy is used only for scheme matching; the original url is still
                // passed to intents and loadUrl so its path and query keep their case.
                String urlNewStringLower = url.toLowerCase();

                Intent intent;

                // tel: sms: mailto: 처리
                if (urlNewStringLower.startsWith("tel:") ||
                    urlNewStringLower.startsWith("mailto:") ||
                    urlNewStringLower.startsWith("sms:"))
                {
                    // Returns true even when no app handles the link, so the WebView never tries
                    // to load these schemes itself.
                    startActivityIfFound(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                else if (urlNewStringLower.startsWith("http://") ||
                    urlNewStringLower.startsWith("https://") ||
                    urlNewStringLower.startsWith("javascript:"))
                {
                    // navigator를 보여줌
                    activity.showNavigator();
                    // In this overload a web URL is loaded explicitly and recorded only when there
                    // is back history; otherwise control reaches the final return false and the
                    // WebView loads it without updating App.webViewLastUrl.
                    if(webView.canGoBack())
                    {
                        App.webViewLastUrl = url;     // 마지막 URL을 기억함
                        webView.loadUrl(url);
                        return true;
                    }
                }
                else if (urlNewStringLower.startsWith("market://"))
                {
                    // Leaving for the store always goes through the confirmation dialog.
                    confirmInstall(activity, url);
                    return true;
                }
                else
                {
                    // 그 외의 scheme은 intent로 처리
                    try
                    {
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        restrictToBrowsable(intent);
                    }
                    catch (URISyntaxException e)
                    {
                        // An unparsable URI is handed back to the WebView to load.
                        return false;
                    }
                    try
                    {
                        activity.startActivity(intent);
                        return true;
                    }
                    catch (ActivityNotFoundException e)
                    {
                        // ispmobile links with no handling app fall back to the WebView by
                        // returning false.
                        if (urlNewStringLower.startsWith("ispmobile://"))
                            return false;
                        // Other custom schemes with no handling app are swallowed, so the WebView
                        // does not show an error page for them.
                        if (!urlNewStringLower.startsWith("intent://"))
                            return true;
                        // 앱이 설치되어 있지 않으면 마켓에서 검색
                        try
                        {
                            confirmInstall(activity, String.format("market://search?q=%s", Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getPackage()));
                            return true;
                        }
                        catch (URISyntaxException e1)
                        {
                            return false;
                        }
                    }
                }
                return false;
            }

            /**
             * shouldOverrideUrlLoading taking a request
             *
             * @param view view
             * @param request request data
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                // This overload receives a WebResourceRequest and matches the same schemes in the
                // same order as the string version; it differs only in the http branch.
                String urlNewString = request.getUrl().toString();
                String urlNewStringLower = urlNewString.toLowerCase();

                Intent intent;

                // tel: sms: mailto: 처리
                if (urlNewStringLower.startsWith("tel:") ||
                    urlNewStringLower.startsWith("mailto:") ||
                    urlNewStringLower.startsWith("sms:"))
                {
                    startActivityIfFound(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString)));
                    return true;
                }
                else if (urlNewStringLower.startsWith("http://") ||
                         urlNewStringLower.startsWith("https://") ||
                         urlNewStringLower.startsWith("javascript:"))
                {
                    // navigator를 보여줌
                    activity.showNavigator();
                    // Only redirects are reloaded explicitly and recorded as the last URL; any
                    // other web navigation returns false and the WebView loads it normally.
                    if(request.isRedirect())
                    {
                        App.webViewLastUrl = urlNewString;     // 마지막 URL을 기억함
                        view.loadUrl(urlNewString);
                        return true;
                    }
                }
                else if (urlNewStringLower.startsWith("market://"))
                {
                    confirmInstall(activity, urlNewString);
                    return true;
                }
                else
                {
                    // 그 외의 scheme은 intent로 처리
                    try
                    {
                        intent = Intent.parseUri(urlNewString, Intent.URI_INTENT_SCHEME);
                        restrictToBrowsable(intent);
                    }
                    catch (URISyntaxException e)
                    {
                        return false;
                    }
                    try
                    {
                        activity.startActivity(intent);
                        return true;
                    }
                    catch (ActivityNotFoundException e)
                    {
                        if (urlNewStringLower.startsWith("ispmobile://"))
                            return false;
                        if (!urlNewStringLower.startsWith("intent://"))
                            return true;
                        // 앱이 설치되어 있지 않으면 마켓에서 검색
                        try
                        {
                            // Same intent-to-store search fallback as the string overload, built
                            // from the package of the parsed intent.
                            confirmInstall(activity, String.format("market://search?q=%s", Intent.parseUri(urlNewString, Intent.URI_INTENT_SCHEME).getPackage()));
                            return true;
                        }
                        catch (URISyntaxException e1)
                        {
                            return false;
                        }
                    }
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                // GONE means the caller turned the progress bar off; loads switch only between
                // VISIBLE and INVISIBLE, so a GONE bar stays GONE.
                if(progressBar.getVisibility() != View.GONE)
                    progressBar.setVisibility(View.VISIBLE);

                // Both flags are cleared at the start of every load; the toolbar flag stays off
                // until onPageFinished re-enables it.
                activity._isFinishOnBackPressed = false;
                activity._isToolbarEnabled = false;    // 페이지 로딩이 끝날때까지 Toolbar의 동작을 막음
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                if(progressBar.getVisibility() != View.GONE)
                    progressBar.setVisibility(View.INVISIBLE);

                // Only on M and later is the toolbar re-enabled, 500 ms after the page finishes;
                // the scroll listener that reads the flag is also registered only on M and later.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            activity._isToolbarEnabled = true;
                        }
                    }, 500);

                // Connectivity is checked after every page finish: offline hides the WebView and
                // shows the error dialog, and online reverses both.
                if(App.isConnectNetwork())
                {
                    view.setVisibility(View.VISIBLE);
                    if(networkErrorDialog != null)
                        networkErrorDialog.dismiss();
                }
                else
                {
                    view.setVisibility(View.INVISIBLE);
                    if(networkErrorDialog != null)
                        networkErrorDialog.show();
                }

                // Clearing history here, after the new page has finished, leaves that page as the
                // only entry; the flag is reset so later loads keep their history.
                if(activity._isRequestResetWebViewHistory)
                {
                    view.clearHistory();
                    activity._isRequestResetWebViewHistory = false;
                }

                activity.navigatorStatusDisplay();
            }
        });

        // 스크롤 이벤트 추가
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            webView.setOnScrollChangeListener(new View.OnScrollChangeListener()
            {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
                {
                    // Positive values mean scrolling down. Any downward movement hides the
                    // toolbar. An upward step that fails the checks below can still show the
                    // toolbar through the scrollY == 0 branch when the page reaches the top.
                    int scrolledAmount = scrollY - oldScrollY;

                    // 스크롤 다운
                    if(scrolledAmount > 0)
                    {
                        activity.hideToolbar();

                        // Recording the hide time stops an upward scroll within the next 100 ms
                        // from showing the toolbar again.
                        scrolledTime = System.currentTimeMillis();
                    }
                    // 스크롤 업
                    else if(activity._isToolbarEnabled && scrolledAmount < 0 && scrolledAmount < -30 && scrolledAmount >= -200)
                    {
                        // Reached only when the toolbar flag is on and the upward step is between
                        // 31 and 200 pixels, for example -50; steps such as -20 or -250 skip this
                        // branch.
                        long waitingTime = scrolledTime + WAITING_TIME_OF_END;
                        long currentTime = System.currentTimeMillis();

                        // Example: a hide at 1000 ms gives a waitingTime of 1100, so an upward
                        // scroll at 1100 is ignored and one at 1101 shows the toolbar.
                        if(currentTime > waitingTime)
                        {
                            activity.showToolbar();

                            // Resetting the timestamp means the next upward show also has to wait
                            // more than 100 ms.
                            scrolledTime = System.currentTimeMillis();
                        }
                    }
                    // 최상단일때
                    else if(scrollY == 0)
                        activity.showToolbar();
                }
            });
    }

    // 처리할 앱이 없으면 아무것도 하지 않음
    private static void startActivityIfFound(NavigatorActivity activity, Intent intent)
    {
        try
        {
            // ActivityNotFoundException is swallowed, so a link with no handling app has no
            // visible effect.
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
        }
    }

    /**
     * Adds the BROWSABLE category and clears the explicit component, and on API 15 and later the
     * selector, so a parsed intent URI can reach only activities whose intent filters accept
     * browsable links.
     */
    private static void restrictToBrowsable(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            intent.setSelector(null);
    }

    /**
     * Asks the user first; Yes opens uriString with ACTION_VIEW through startActivityIfFound, and
     * No just closes the dialog.
     */
    public static void confirmInstall(final NavigatorActivity activity, final String uriString)
    {
        new AlertDialog.Builder(activity)
            .setTitle(App.getResourceString(R.string.install_title))
            .setMessage(App.getResourceString(R.string.confirm_install))
            .setPositiveButton(App.getResourceString(R.string.yes_button), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
                    startActivityIfFound(activity, intent);
                }
            })
            .setNegativeButton(App.getResourceString(R.string.no_button), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                }
            }).show();
    }
}
