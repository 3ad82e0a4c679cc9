package com.dormerex.flexassist.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.dormerex.flexassist.R;

/**
 * LoadingDialog class for displaying the loading overlay
 */

public class LoadingDialog extends Dialog {

    /** Context that is associated with this Dialog */
    private Context context;

    /** Timer that hides the dialog after MAX_TIME */
    private CountDownTimer timer;

    /** Current Dialog */
    private LoadingDialog dialog;

    /** Max time in milliseconds the dialog stays visible */
    private static final int MAX_TIME = 3000;

    /**
     * Creates the loading dialog.
     * @param context context the dialog is shown in
     */
    public LoadingDialog(Context context) {
        super(context);

        // set fields
        this.context = context;
        // Kept so the anonymous timer can hide this dialog.
        dialog = this;
    }

    /**
     * @param savedInstanceState saved state of the dialog
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove titlebar from dialog
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // create timer
        timer = new CountDownTimer(MAX_TIME, 1000L) {
            // Only the finish matters; the one-second tick does nothing.
            public void onTick(long millisUntilFinished) {}

            public void onFinish() {
                dialog.hide();
            }
        };

        // empty background on dialog
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // get view and set to dialog
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.overlay_loading, findViewById(R.id.loading_cont));
        // Set last because requestWindowFeature must be called before any content is added.
        setContentView(dialogView);
    }

    /**
     * Starts the timer on every show, as onCreate runs only on the first, so each show gets its
     * three-second limit.
     */
    @Override
    public void show() {
        super.show();
        timer.start();
    }
}
