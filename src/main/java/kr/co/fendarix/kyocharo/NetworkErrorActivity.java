/*
 * Shown when the device is offline. It locks the screen to portrait and offers a retry button that
 * either repeats the offline message or restarts the flow at SessionCheckerActivity.
 */
package kr.co.fendarix.kyocharo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class NetworkErrorActivity extends BackPressCloseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_networkerror);
        try{
            // Requesting a fixed orientation can throw IllegalStateException on some Android
            // versions; it is ignored so the screen still appears.
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }catch (IllegalStateException e) {
        }

        Button retryButton = findViewById(R.id.retryButton);
        retryButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Still offline: shows the message; online again: goes back through the session check.
                if(App.isConnectNetwork()==false){
                    App.message(App.getResourceString(R.string.network_error_message));
                }else{
                    // Finishing here means that pressing back on the next screen doesn't return to
                    // this one.
                    startActivity(new Intent(NetworkErrorActivity.this, SessionCheckerActivity.class));
                    finish();
                }
            }
        });
    }
}
