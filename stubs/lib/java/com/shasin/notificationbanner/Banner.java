// Stand-in for the unserved NotificationBanner library: a banner coloured by its type, shown over the given view and gone after its duration.
package com.shasin.notificationbanner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * One shared instance is reused: make removes any banner still on screen, then builds a padded
 * TextView coloured by type (unknown types get the info blue), and show adds it to the anchor's
 * root view at the anchor's top and posts its removal after the duration.
 */
public class Banner {

    public static int SUCCESS = 1;
    public static int INFO = 2;
    public static int WARNING = 3;
    public static int ERROR = 4;
    public static int TOP = Gravity.TOP;

    private static Banner instance;

    private View anchor;
    private TextView textView;
    private int position;
    private int duration = 2000;
    private final Runnable dismissRunnable = this::dismiss;

    public static Banner make(View view, Context context, int bannerType, String message, int position) {
        if (instance == null) {
            instance = new Banner();
        }
        instance.dismiss();
        instance.anchor = view;
        instance.position = position;
        instance.textView = new TextView(context);
        instance.textView.setText(message);
        instance.textView.setTextColor(Color.WHITE);
        instance.textView.setGravity(Gravity.CENTER);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        instance.textView.setPadding(padding, padding, padding, padding);
        instance.textView.setBackgroundColor(colorOf(bannerType));
        return instance;
    }

    private static int colorOf(int bannerType) {
        if (bannerType == SUCCESS) {
            return Color.rgb(56, 142, 60);
        } else if (bannerType == WARNING) {
            return Color.rgb(245, 124, 0);
        } else if (bannerType == ERROR) {
            return Color.rgb(211, 47, 47);
        }
        return Color.rgb(25, 118, 210);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** Adds the banner to the root (decor) frame of the anchor's window, lined up with the anchor's top edge. */
    public void show() {
        ViewGroup root = (ViewGroup) anchor.getRootView();
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, position);
        params.topMargin = location[1];
        root.addView(textView, params);
        textView.postDelayed(dismissRunnable, duration);
    }

    private void dismiss() {
        if (textView != null && textView.getParent() != null) {
            textView.removeCallbacks(dismissRunnable);
            ((ViewGroup) textView.getParent()).removeView(textView);
        }
    }
}
