package com.dormerex.cyberlib.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity: ActivityStarter.builder().useContext(ctx).newActivity(cls).start(false).
 */
public class ActivityStarter {
    private Context context;
    private Class<?> activityClass;

    public static ActivityStarter builder() {
        return new ActivityStarter();
    }

    public ActivityStarter useContext(Context context) {
        this.context = context;
        return this;
    }

    public ActivityStarter newActivity(Class<?> activityClass) {
        this.activityClass = activityClass;
        return this;
    }

    /**
     * Starts the activity. With finishCurrent true the starting activity (when the context is
     * one) is finished as well, so Back does not return to it.
     */
    public void start(boolean finishCurrent) {
        context.startActivity(new Intent(context, activityClass));
        if (finishCurrent && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
