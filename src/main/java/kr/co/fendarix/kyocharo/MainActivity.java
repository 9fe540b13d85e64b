/*
 * Hosts the app's main WebView and its bottom navigator. onCreate wires the five navigator
 * buttons, initializes the WebView and registers a JavascriptBridge that shares this activity's
 * handler and WebView. It then stores push extras from the launch intent in App.notiJson, loads
 * App.getInitUrl and processes that notification. Back presses pass through flags that the page
 * sets via the bridge: _isPrivateOnBackPressed sends the key to the page, and
 * _isFinishOnBackPressed skips web history. onNewIntent repeats the push handling and loads a
 * redirectRoot URL only when it is http(s) on the initial URL's host.
 */
package kr.co.fendarix.kyocharo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

//메인 액티비티 클래스
public class MainActivity extends BackPressCloseActivity implements ActivityReloadable, View.OnClickListener {
    /**
     * Created with the activity on the main thread, so Runnables the bridge posts to it run on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    private LinearLayout navigator = null;
    private ImageButton prevButton = null;
    private ImageButton nextButton = null;
    private ImageButton reloadButton = null;
    private ImageButton homeButton = null;
    private ImageButton outButton = null;

    //액티비티 생성시
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        //세로로고정함
        try { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); } catch (IllegalStateException e) {}

        // 네비게이터 처리
        prevButton = findViewById(R.id.prevButton); prevButton.setOnClickListener(this);         // 뒤로가기
        nextButton = findViewById(R.id.nextButton); nextButton.setOnClickListener(this);         // 앞으로가기
        reloadButton = findViewById(R.id.reloadButton); reloadButton.setOnClickListener(this);   // 새로고침
        homeButton = findViewById(R.id.homeButton); homeButton.setOnClickListener(this);         // 홈버튼
        outButton = findViewById(R.id.outButton); outButton.setOnClickListener(this);            // 공유하기

        // 네비게이터
        navigator = findViewById(R.id.navigator);

        prepareNavigatorActivity(this);

        //웹뷰를 초기화함
        _webView = findViewById(R.id._webView);
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        WebViewInitializer.init(_webView, progressBar, this, this);

        //javascript 객체 추가함
        _webView.addJavascriptInterface(new JavascriptBridge(this, handler, _webView), App.JAVASCRIPT_BRIDGE_NAME);

        //푸시 데이터 처리함 - 단말이 푸시를 받았을 때
        if (getIntent().getExtras() != null) {
            // Both action and param must be present; if either is missing, nothing is stored and
            // any earlier App.notiJson stays as it was.
            final String action = getIntent().getExtras().getString("action");
            final String param = getIntent().getExtras().getString("param");
            if (action != null && param != null) {
                final JSONObject noti = new JSONObject();
                try {
                    noti.put("action", action);
                    noti.put("param", param);

                    // App.notiJson is static and may also be filled by the messaging service when
                    // a push arrives while the app runs, so the check below can see data that did
                    // not come from this intent.
                    App.notiJson = noti;
                } catch (JSONException e) {

                }
            }
        }

        //푸시 동의 여부에 따라 메인팝업을 팝업함
        if ("0".equals(App.getPushAgree()) == true) {
            //팝업
            App.openUrl(AppUrl.PUSH_AGREE_URL, this, 360, 380);
        }

        //웹뷰로딩
        _webView.loadUrl(App.getInitUrl());

        //푸시 데이터 처리함
        if (App.notiJson != null) {
            App.processNoti(this, _webView, App.notiJson);
        }
    }

    //웹 goBack()
    @Override
    public void onImprovedBackPressed() {
        // Used when the page's own goBack finds no history; it skips the _isPrivateOnBackPressed
        // check, so a back request from the page never returns to it as _onBackPressed.
        if (_isFinishOnBackPressed == true) {
            super.onBackPressed();
        } else {
            if (_webView.canGoBack()) {
                _webView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    //백번튼 눌렀을때 처리
    @Override
    public void onBackPressed() {
        // Flags are checked in order: page-handled back wins over finish-on-back, and web history
        // is used only when neither is set.
        if (_isPrivateOnBackPressed == true) {
            //콜백호출
            App.callbackWithWebView(JavascriptBridge.ACTION_CODE_ONBACKPRESSED, "", _webView);
        } else if (_isFinishOnBackPressed == true) {
            super.onBackPressed();
        } else {
            if (_webView.canGoBack()) {
                _webView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    //액티비티 새로고침
    @Override
    public void reloadActivity() {
        _webView.reload();
    }

    //네비게이터
    @Override
    public void onClick(View view) {
        // While offline, every navigator button, including back and home, only shows the network
        // error message.
        if (App.isConnectNetwork() == false) {
            App.message(App.getResourceString(R.string.network_error_message));
        } else {
            switch(view.getId()) {
                // Back goes through onBackPressed so the button obeys the same flags as the
                // hardware key.
                case R.id.prevButton:   onBackPressed(); break;
                case R.id.nextButton:   if (_webView.canGoForward()) { _webView.goForward(); } break;
                case R.id.outButton:    App.sendShare(this, _webView); break;
                case R.id.reloadButton: _webView.reload(); break;
                case R.id.homeButton:
                    // Sets the reset-history request before loading the initial URL, as
                    // loadUrlWithResetHistory does on the bridge.
                    _isRequestResetWebViewHistory = true;
                    _webView.loadUrl(App.getInitUrl());
                    break;
            }
        }
    }

    //네비게이터 상태처리
    @Override
    public void navigatorStatusDisplay() {
        // Button icons use the _on images only while the WebView can move in that direction.
        if (_webView.canGoBack()) {
            prevButton.setImageResource(R.drawable.btn_prev_on);
        } else {
            prevButton.setImageResource(R.drawable.btn_prev);
        }

        if (_webView.canGoForward()) {
            nextButton.setImageResource(R.drawable.btn_next_on);
        } else {
            nextButton.setImageResource(R.drawable.btn_next);
        }
    }

    //네비게이터 감춤
    @Override
    public void hideNavigator() {
        // Only below API 23 (M) does this change visibility; on newer versions the page's hide and
        // show requests have no effect, while hideToolbar and showToolbar work on every version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            navigator.setVisibility(View.GONE);
        }
    }

    //네비게이터 보임
    @Override
    public void showNavigator() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            navigator.setVisibility(View.VISIBLE);
        }
    }

    //툴바를 감춤
    @Override
    public void hideToolbar() {
        //네비게이터 감춤
        if (navigator.getVisibility() == View.VISIBLE) {
            // Called by MyWebChromeClient when video enters fullscreen; checking the current state
            // first makes repeated calls no-ops.
            navigator.setVisibility(View.GONE);
        }
    }

    //툴바를 보여줌
    @Override
    public void showToolbar() {
        //네비게이터 보임
        if (navigator.getVisibility() == View.GONE) {
            navigator.setVisibility(View.VISIBLE);
        }
    }

    //부모창(웹뷰)에 콜백을 보냄.
    @Override
    public void webViewCallback(final String actionCode, final String data) {
        App.callbackWithWebView(actionCode, data, _webView);
    }

    //새 인텐트를 수신함
    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        //푸시 데이터 처리함 - 새 인텐트에 푸시 데이터가 있으면 그것을 처리함
        final String action = intent.getStringExtra("action");
        final String param = intent.getStringExtra("param");
        if (action != null && param != null) {
            try {
                App.notiJson = new JSONObject().put("action", action).put("param", param);
            } catch (JSONException e) {

            }
        }
        // If the new intent lacks push extras, a notiJson stored earlier, for example by the
        // messaging service, is still processed.
        if (App.notiJson != null) {
            App.processNoti(this, _webView, App.notiJson);
        }

        //딥링크 처리 - redirectRoot가 초기 URL과 같은 호스트이면 해당 URL을 로딩함
        final String redirectRoot = intent.getStringExtra("redirectRoot");
        // The deep link is loaded only after the push handling, and only when isSameHostAsInitUrl
        // accepts it; other values are ignored.
        if (redirectRoot != null && isSameHostAsInitUrl(redirectRoot)) {
            _webView.loadUrl(redirectRoot);
        }
    }

    //URL이 http(s)이고 초기 URL과 같은 호스트인지 확인함
    private static boolean isSameHostAsInitUrl(final String url) {
        // A URL whose host matches the initial URL's host apart from letter case passes. A
        // non-http(s) scheme fails before hosts are compared, and a missing host on either side
        // fails. Ports and paths are not compared.
        final Uri uri = Uri.parse(url);
        final String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        final String host = uri.getHost();
        final String initHost = Uri.parse(App.getInitUrl()).getHost();
        return host != null && initHost != null && host.equalsIgnoreCase(initHost);
    }
}
