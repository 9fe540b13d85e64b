/*
 * Entry screen that sends the user to NetworkErrorActivity when offline and straight on to
 * MainActivity otherwise; in both cases it finishes, so back doesn't return to it.
 */
package kr.co.fendarix.kyocharo;

import android.content.Intent;
import android.os.Bundle;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONObject;

public class SessionCheckerActivity extends BackPressCloseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sessionchecker);

        if(App.isConnectNetwork() == false){
            startActivity(new Intent(this, NetworkErrorActivity.class));
            finish();
            // Returning stops onCreate here so MainActivity isn't started as well.
            return;
        }

		AQuery aq = new AQuery(this);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				Intent intent = new Intent(SessionCheckerActivity.this, MainActivity.class);
				SessionCheckerActivity.this.startActivity(intent);
				SessionCheckerActivity.this.finish();
				SessionCheckerActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		};
		startActivity(new Intent(SessionCheckerActivity.this, MainActivity.class));
		finish();
		// Called right after finish, so the switch to MainActivity fades instead of using the
		// default transition.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
