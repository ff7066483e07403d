/*
 * A private constructor builds the layout in code, a spinner beside a title with 16 dp padding, so
 * create is the only way to get a dialog, and it sets the title before returning.
 */
package com.zenbeno.unitysdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A dialog with a spinner and a title, which the back key and outside taps do not close.
 */
public class GtProgressDialog extends Dialog {
    private final TextView titleView;

    private GtProgressDialog(Activity activity) {
        super(activity);
        // The title feature must be dropped before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // Example: 16 dp is 48 pixels at density 3.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(activity));
        titleView = new TextView(activity);
        titleView.setPadding(padding, 0, 0, 0);
        layout.addView(titleView);
        setContentView(layout);
    }

    public static GtProgressDialog create(Activity activity, String title) {
        GtProgressDialog dialog = new GtProgressDialog(activity);
        dialog.SetTitle(title);
        return dialog;
    }

    /**
     * Changes the text of a dialog already shown; like any view change it belongs on the UI
     * thread.
     */
    public void SetTitle(String title) {
        titleView.setText(title);
    }
}
