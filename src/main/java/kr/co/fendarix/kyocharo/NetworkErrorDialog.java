/*
 * Full-screen translucent dialog for network failures: cancel only closes it, while retry asks the
 * given ActivityReloadable to reload and then closes it.
 */
package kr.co.fendarix.kyocharo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class NetworkErrorDialog extends Dialog {
    private ActivityReloadable reloadable;

    public NetworkErrorDialog(Context context, ActivityReloadable reloadable) {
        // This theme gives a window without a title bar and with a see-through background, so the
        // dialog's layout decides how much of the activity it covers.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.reloadable = reloadable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_networkerror);

        // set button
        Button cancelButton = findViewById(R.id.cancelButton);
        Button retryButton = findViewById(R.id.retryButton);

        // set button Click
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dismiss(); }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // The reload is started before dismiss, so the dialog closes whatever the reload
                // does.
                reloadable.reloadActivity();
                dismiss();
            }
        });
    }
}
