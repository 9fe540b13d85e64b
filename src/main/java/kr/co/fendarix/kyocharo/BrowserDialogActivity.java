/*
 * Browser opened by App.openUrl when both a width and a height are given. It shows the page in a
 * title-less layout sized to those dip values, with the progress bar hidden. It reads only the URL
 * and size extras, so any POST body is ignored and the page is loaded with GET.
 */
package kr.co.fendarix.kyocharo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.RelativeLayout;

public class BrowserDialogActivity extends BrowserBaseActivity {
    /**
     * Activity Create
     *
     * @param savedInstanceState
     * @return void
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String url = intent.getStringExtra(BrowserActivity.PARAM_URL);
        // Both default to 0 when absent, which would size the layout to 0 px; App.openUrl only
        // starts this activity when both are nonzero.
        int width = intent.getIntExtra(BrowserActivity.WIDTH, 0);
        int height = intent.getIntExtra(BrowserActivity.HEIGHT, 0);
        // Window features have to be requested before setContentView, so this call stays ahead of
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_browser);
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException e) {
            // nothing to do
        }
        // width, height
        RelativeLayout browserLayout = findViewById(R.id.browserLayout);
        // The extras are in dip and are converted here to pixels for the layout params.
        browserLayout.getLayoutParams().width = App.dipToPixcel(width);
        browserLayout.getLayoutParams().height = App.dipToPixcel(height);
        // Must precede initWebView, because initWebView reads this flag to decide whether to hide
        // the progress bar.
        hideWebViewProgress();
        initWebView();
        loadUrl(url);
    }
}
