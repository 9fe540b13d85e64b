/*
 * Progress dialog that can only be built through the static ctor factory, which wraps the private
 * constructor taking an Activity.
 */
package kr.co.fendarix.kyocharo;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Progress dialog shown while an upload runs.
 */
public class CustomProgressDialog extends ProgressDialog {
    private CustomProgressDialog(Activity activity) {
        super(activity);
    }

    public static CustomProgressDialog ctor(Activity activity) {
        return new CustomProgressDialog(activity);
    }
}
