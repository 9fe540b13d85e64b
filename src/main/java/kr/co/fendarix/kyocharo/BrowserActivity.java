/*
 * Full-screen, portrait WebView browser opened by App.openUrl or openUrlWithPostString. It reads
 * the target URL and an optional POST body from the intent. It loads the page with GET, or with
 * POST when a non-empty body was sent.
 */
package kr.co.fendarix.kyocharo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class BrowserActivity extends BrowserBaseActivity {
    public static final String PARAM_URL = "url";
    public static final String PARAM_POST = "post";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";

    /**
     * Activity Create
     *
     * @param savedInstanceState
     * @return void
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        try {
            // setRequestedOrientation can throw IllegalStateException on some devices; the
            // activity then simply keeps its current orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException e) {
            // nothing to do
        }

        Intent intent = getIntent();
        String url = intent.getStringExtra(PARAM_URL);
        String postString = intent.getStringExtra(PARAM_POST);

        // Must run before loading, since it sets up the WebView and its JavaScript bridge.
        initWebView();
        if (postString == null || postString.isEmpty()) {
            loadUrl(url);
        } else {
            // The POST body is sent as the string's bytes in the platform default charset.
            postUrl(url, postString.getBytes());
        }
    }
}
