/*
 * Splash screen that opens MainActivity after one second and finishes itself. Before that it
 * copies any "action" and "param" launch extras into App.notiJson, where App.processNoti can pick
 * them up later. Pressing back during the wait cancels the pending switch, so MainActivity does
 * not open after the user has left.
 */
package kr.co.fendarix.kyocharo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Like a Splash Screen
 */
public class IntroActivity extends FragmentActivity {
    /**
     * Delay in milliseconds before MainActivity starts.
     */
    private static final int INTRO_RUNNING_TIME = 1000;

    private Handler handler;

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(IntroActivity.this, MainActivity.class);
            startActivity(intent);
            // Finishing removes the splash from the back stack, so back from MainActivity does not
            // return here.
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };

    /**
     * Activity Create
     *
     * @param savedInstanceState
     * @return void
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException e) {
            // nothing to do
        }
        //call action, param message
        if (getIntent().getExtras() != null) {
            String action = getIntent().getExtras().getString("action");
            String param = getIntent().getExtras().getString("param");
            // Both extras must be present; with only one, nothing is stored and any earlier
            // notiJson stays as it was.
            if (action != null && param != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("action", action);
                    jsonObject.put("param", param);
                    App.notiJson = jsonObject;
                } catch (JSONException e) {
                    // nothing to do
                }
            }
        }

        // The returned token is discarded here.
        App.getAppNotiKey();
        handler = new Handler();
        handler.postDelayed(runnable, INTRO_RUNNING_TIME);
    }

    /**
     * click on backkey
     *
     * @return void
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Removes the delayed runnable so MainActivity is not launched after the splash has
        // closed.
        handler.removeCallbacks(runnable);
    }
}
