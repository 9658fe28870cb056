/*
 * Prints, for a person at the console, which activity the launcher starts, every visible text on
 * its screen and the Firebase log lines that follow, so the app can be seen running against the
 * local server.
 */
package com.rendabex.finfrenzy;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start on this machine (README): stubs/AppServer runs, Robolectric stands in for
 * Android and starts the launcher activity; prints what is in front and what its screen shows.
 * Not a test: `mvn test` leaves it out.
 */
public class AppStart extends AppHost {

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        System.out.println("Server: " + Global.server_url);
        System.out.println("In front: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
        // the push token request answers after a while
        awaitMainLooper(() -> !ShadowLog.getLogsForTag("RiverDragon Firebase").isEmpty());
        ShadowLog.getLogsForTag("RiverDragon Firebase").forEach(log -> System.out.println("Log " + log.tag + ": " + log.msg + ": " + log.throwable));
    }

    /**
     * Walks the view tree depth first and stops at any hidden view, so that view's children are
     * skipped too; an empty text field prints its hint in brackets.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        // The instanceof test in the condition makes this loop run zero times for views that are
        // not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
