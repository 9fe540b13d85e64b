package kr.co.fendarix.kyocharo;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

public abstract class BrowserBaseActivity extends NavigatorActivity implements ActivityReloadable {
    protected boolean isHideWebViewProgress = false;

    protected final Handler _handler = new Handler();

    /**
     * Activity Create
     *
     * @param savedInstanceState
     * @return void
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Activity reload
     *
     * @return void
     */
    @Override
    public void reloadActivity() {
        _webView.reload();
    }

    /**
     * click back key
     *
     * @return void
     */
    @Override
    public void onBackPressed() {
        if (this._isPrivateOnBackPressed) {
            // private backkey
            App.callbackWithWebView(JavascriptBridge.ACTION_CODE_ONBACKPRESSED, "", this._webView);
        } else if (this._isFinishOnBackPressed) {
            // finish backkey
            finish();
        } else {
            if (this._webView.canGoBack()) {
                this._webView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * WebView Instance's javascript of callbackFunc
     *
     * @param callbackName, data
     * @return void
     */
    @Override
    public void webViewCallback(final String callbackName, final String data) {
        App.callbackWithWebView(callbackName, data, this._webView);
    }

    /**
     * WebViewProgress HiDden
     *
     * @return void
     */
    public void hideWebViewProgress() {
        isHideWebViewProgress = true;
    }

    /**
     * WebView Initialize
     *
     * @return void
     */
    public void initWebView() {
        prepareNavigatorActivity(this);
        ProgressBar progressBar = findViewById(R.id.progressBar);
        if (isHideWebViewProgress) {
            progressBar.setVisibility(View.GONE);
        }
        WebViewInitializer.init(this._webView, progressBar, this, this);
        this._webView.addJavascriptInterface(new JavascriptBridge(this, _handler, _webView), App.JAVASCRIPT_BRIDGE_NAME);
    }

    /**
     * Set Url And Request
     *
     * @return void
     */
    public void loadUrl(final String url) {
        this._webView.loadUrl(url);
    }

    /**
     * Post Url And Request
     *
     * @return void
     */
    public void postUrl(final String url, final byte[] postData) {
        this._webView.postUrl(url, postData);
    }
}
