package kr.co.fendarix.kyocharo;

import android.app.Activity;
import android.os.Bundle;

/**
 * Custom URL Scheme Receiver; finishes right away without showing anything
 * */
public class ExtraCustomUrlSchemeActivity extends Activity {

    /**
     * Activity Create
     *
     * @param savedInstanceState
     * @return void
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

}
