/*
 * Finishes the activity only when back is pressed twice within two seconds. The first press
 * records the time and shows a guide toast, and the second press inside the window finishes the
 * activity and cancels that toast.
 */
package kr.co.fendarix.kyocharo;

import android.app.Activity;
import android.widget.Toast;

public class BackPressCloseHandler {
    private long backKeyPressedTime = 0;
    private static final long WAITING_TIME_OF_END = 2000;

    private Toast toast;

    private Activity activity;

    public BackPressCloseHandler(Activity activity) {
        this.activity = activity;
    }

    public void onBackPressed() {
        // backKeyPressedTime starts at 0, so the very first press always falls outside the window
        // and calls showGuide. That guarantees toast is set before the else branch cancels it.
        long waitingTime = backKeyPressedTime + WAITING_TIME_OF_END;
        long now = System.currentTimeMillis();
        if (now > waitingTime) {
            // After 2000 ms a press starts a new window instead of exiting: a press at t+2500
            // shows the guide again.
            backKeyPressedTime = System.currentTimeMillis();
            showGuide();
        } else if (now <= waitingTime) {
            activity.finish();
            toast.cancel();
        }
    }

    public void showGuide() {
        toast = Toast.makeText(activity, App.getResourceString(R.string.confirm_message_for_end), Toast.LENGTH_SHORT);
        toast.show();
    }
}
