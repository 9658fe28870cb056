/*
 * Base for the Robolectric tests: it gives each test a fresh local server and the Firebase setup a
 * phone process would have, then drives the login screen as a user would. startHost runs before
 * each test: it opens stubs/AppServer on a port that stays the same for the whole JVM and creates
 * the manifest's Firebase provider. stopHost shuts both down after each test. The static helpers
 * fill fields and click with plain view calls, and wait by idling the main looper, because network
 * answers reach the UI only there. signUp and logIn chain these helpers.
 */
package com.rendabex.finfrenzy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppServer;

/**
 * Does here what Android and the app's server do on a phone: runs stubs/AppServer, points
 * Global.server_url at it, installs the manifest's Firebase provider and starts activities.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

    // one port for the whole run: Global.server_url is read once
    private static int port;
    protected AppServer server;

    @Before
    public void startHost() throws Exception {
        // The first test passes 0, so the system picks a free port; every later test binds that
        // same number again, which keeps a server_url read earlier pointing at a live server.
        server = new AppServer(port);
        port = server.port();
        System.setProperty("server_url", "http://127.0.0.1:" + port);
        // Android creates the manifest's content providers when the process starts; Robolectric does so on request
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.rendabex.finfrenzy.firebaseinitprovider").close();
    }

    @After
    public void stopHost() {
        server.stop();
        // Drops the default FirebaseApp the provider made, so the next test's provider builds one
        // for that test's new application.
        FirebaseApp.clearInstancesForTest();
    }

    /** Starts the activity that the manifest's MAIN / LAUNCHER intent names, as a launcher does. */
    protected static Activity launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume and makes the window visible; focus is then given,
        // as a phone does once the window shows.
        return Robolectric.buildActivity(activity, intent).setup().windowFocusChanged(true).get();
    }

    /** Runs the main looper, where Volley and Firebase answer, until done holds (10 s at most). */
    protected static void awaitMainLooper(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, so 10 s; on timeout it returns quietly and the caller's
        // next assertion reports the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void awaitServer(Activity activity) throws InterruptedException {
        // A request counts as answered once the loading layout is hidden; if that layout was never
        // shown, this returns at once.
        awaitMainLooper(() -> activity.findViewById(R.id.layout_loading).getVisibility() != View.VISIBLE);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The popup's message, or null while it is hidden. */
    protected static String popup(Activity activity) {
        return activity.findViewById(R.id.layout_popup).getVisibility() == View.VISIBLE
                ? ((TextView) activity.findViewById(R.id.text_popup_content)).getText().toString() : null;
    }

    /** Registers an account through the login screen's Signup panel; leaves its popup open. */
    protected static Activity signUp(String username, String password) throws Exception {
        Activity activity = launch();
        click(activity, R.id.btn_signup);
        type(activity, R.id.input_register_name, "Name of " + username);
        type(activity, R.id.input_register_username, username);
        type(activity, R.id.input_register_password, password);
        type(activity, R.id.input_register_confirmpassword, password);
        type(activity, R.id.input_register_email, "user@example.com");
        type(activity, R.id.input_register_phone, "5550100");
        click(activity, R.id.btn_register_submit);
        awaitServer(activity);
        return activity;
    }

    /** Logs in through the login screen; returns the last intent the activity started (the hub after a login). */
    protected static Intent logIn(Activity activity, String account, String password) throws InterruptedException {
        type(activity, R.id.edit_account, account);
        type(activity, R.id.edit_password, password);
        click(activity, R.id.btn_login);
        awaitServer(activity);
        // Consumes the queued intent, so a second call sees the next one; it is null when nothing
        // was started, as after a failed login.
        return shadowOf(activity).getNextStartedActivity();
    }
}
