/*
 * Customizes the WebView's browser-side behavior for a NavigatorActivity. Page progress drives the
 * given ProgressBar. New-window requests get a detached WebView that sends every page it starts to
 * the external browser and passes downloads to DownloadManager after a storage permission check.
 * Video fullscreen overlays the custom view on the window's decor view with immersive flags and
 * sensor rotation, and onHideCustomView undoes what onShowCustomView saved in the three
 * custom-view fields.
 */
package kr.co.fendarix.kyocharo;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;

public class MyWebChromeClient extends WebChromeClient {
    /**
     * customView is non-null exactly while fullscreen is shown; the callback and the saved system
     * UI flags are kept so onHideCustomView can restore them.
     */
    private View customView = null;
    private CustomViewCallback customViewCallback = null;
    private int orgSystemUiVisibiity;

    private NavigatorActivity activity = null;

    private ProgressBar progressBar = null;

    public MyWebChromeClient(NavigatorActivity activity, ProgressBar progressBar) {
        this.activity = activity;
        this.progressBar = progressBar;
    }

    //웹 컨텐트 프로그레스바 처리
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Updates are skipped only when the bar is GONE; the download path sets it INVISIBLE,
        // which still receives progress.
        if (progressBar.getVisibility() != View.GONE) {
            progressBar.setProgress(newProgress);
        }
    }

    // 새창 오픈 : target=“_blank”
    // onCreateWindow() - 새창열기
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // This WebView is never added to a layout; it exists to receive the new window's
        // navigation and downloads.
        WebView newWebView = new WebView(activity);

        // 새창에서 다운로드를 받을 경우
        newWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                // TedPermission asks for external storage read and write; the download is queued
                // only in onPermissionGranted, and a denial queues nothing.
                TedPermission.with(activity)
                    .setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            request.setMimeType(mimetype);
                            // The cookies the WebView holds for the URL, and its user agent, are
                            // copied onto the request so DownloadManager fetches with the same
                            // session.
                            String cookies = CookieManager.getInstance().getCookie(url);
                            request.addRequestHeader("cookie", cookies);
                            request.addRequestHeader("User-Agent", userAgent);
                            request.setDescription("Downloading file...");
                            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            // The guessed file name serves both as the notification title and as
                            // the file name in the public Downloads directory.
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                            dm.enqueue(request);
                            App.message(App.getResourceString(R.string.download_file_guide_message));

                            progressBar.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onPermissionDenied(ArrayList<String> deniedPermissions) {

                        }
                    })
                    .setDeniedMessage(R.string.permission_denied_message)
                    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .check();
            }
        });

        // 새창안에서 사용자가 이동 했을 때
        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Every page start inside the new window is opened in the external browser through
                // App.openBrowser.
                App.openBrowser(url, activity);     // 새창안에서 사용자가 이동 했을 때 브라우저 처리함
            }
        });

        // Returning true obliges the client to send resultMsg with the new WebView in its
        // transport, which these lines do.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);   // 새창의 웹 브라우저를 전달함
        resultMsg.sendToTarget();           // 새창으로 보냄

        return true;
    }

    // CustomView - 전체화면을지원 함
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        activity.hideToolbar();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // A second fullscreen request while one is active is refused by telling its callback
            // that the view is already hidden.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            customView = view;
            customViewCallback = callback;

            FrameLayout frameLayout = (FrameLayout) activity.getWindow().getDecorView();
            // Saved before the immersive flags below replace it.
            orgSystemUiVisibiity = frameLayout.getSystemUiVisibility();

            customView.setBackgroundColor(Color.BLACK);
            frameLayout.addView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

            frameLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

            // Rotation follows the sensor while fullscreen; onHideCustomView forces portrait
            // again, matching MainActivity's setting.
            try { activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); } catch (IllegalStateException e) {}
        }

        // super.onShowCustomView also runs when the version check is false; the early return above
        // is the only path that skips it.
        super.onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // requestedOrientation is ignored; orientation is set by the two-argument version instead.
        this.onShowCustomView(view, callback);
    }

    // CustomView - 전체화면을 감춤 (전체화면종료)
    @Override
    public void onHideCustomView() {
        // Nothing to undo when no fullscreen view is showing, for example if a hide arrives twice.
        if (customView == null) {
            return;
        }

        activity.showToolbar();

        FrameLayout frameLayout = (FrameLayout) activity.getWindow().getDecorView();
        frameLayout.removeView(customView);
        frameLayout.setSystemUiVisibility(orgSystemUiVisibiity);

        try { activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); } catch (IllegalStateException e) {}

        // The fields are cleared after notifying the WebView, so a later onShowCustomView is
        // accepted again.
        customViewCallback.onCustomViewHidden();
        customView = null;
        customViewCallback = null;
    }
}
