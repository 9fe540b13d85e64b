/*
 * Adds exit-on-second-back-press behavior to TitleBarActivity by handing every back press to a
 * BackPressCloseHandler.
 */
package kr.co.fendarix.kyocharo;

import android.os.Bundle;

public class BackPressCloseActivity extends TitleBarActivity {
    protected BackPressCloseHandler backPressCloseHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before any back press can reach onBackPressed.
        backPressCloseHandler = new BackPressCloseHandler(this);
    }

    @Override
    public void onBackPressed() {
        backPressCloseHandler.onBackPressed();
    }
}
