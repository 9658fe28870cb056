/*
 * Checks the login screen end to end against the local server: immersive full screen, the
 * notification permission request, push registration, hiding the keyboard on touch, field checks,
 * login, sign up and the remembered account. Each test launches fresh activities through AppHost.
 * It reads the outcome from the popup text, the loading layout, the shared preferences and the
 * intent the activity starts. Accounts made by signUp last only for that test, since the server is
 * restarted around each one.
 */
package com.rendabex.finfrenzy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLog;

public class LoginActivityTest extends AppHost {

    /**
     * Only these six bits are compared, by masking, so other flags on the decor view don't matter.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /** Robolectric's input method never takes text; on a phone it does while the keyboard is up. */
    @Implements(InputMethodManager.class)
    public static class ShadowKeyboard extends ShadowInputMethodManager {
        @Implementation
        protected boolean isAcceptingText() {
            // Ties isAcceptingText to the shadow's soft input state, so it is true after
            // showSoftInput and false once the keyboard is hidden; the Config below installs it
            // for that one test only.
            return isSoftInputVisible();
        }
    }

    @Test
    @Config(shadows = ShadowKeyboard.class)
    public void startOpensFullScreenAsksForNotificationsAndHidesKeyboardOnTouch() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof LoginActivity);
        View decor = activity.getWindow().getDecorView();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
        // Clearing the flags before each later check shows that the app sets them again, first on
        // a visibility change and then on regaining window focus.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0); // the bars come back
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);

        // Without an earlier grant, the launch asks for exactly the one notification permission.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        View account = activity.findViewById(R.id.edit_account);
        account.requestFocus();
        shadowOf(activity).setCurrentFocus(account); // Robolectric reports the focus that it is told
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Raises the keyboard on the account field, so the touch below has something to hide.
        keyboard.showSoftInput(account, 0);
        long now = SystemClock.uptimeMillis();
        // A single touch down at (5, 5) on the top frame must leave the keyboard hidden.
        activity.findViewById(R.id.topFrame).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void grantedNotificationPermissionIsNotAskedAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The grant comes before launch, so no permission request is recorded.
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test
    public void startRegistersForPushThroughFirebase() throws Exception {
        launch();
        // initialised by the manifest's provider from the app's own values
        assertEquals("1:000000000000:android:0000000000000000", FirebaseApp.getInstance().getOptions().getApplicationId());
        // no push service here: the token request fails and the app logs it
        awaitMainLooper(() -> !ShadowLog.getLogsForTag("RiverDragon Firebase").isEmpty());
        assertEquals("Fetching FCM registration token failed", ShadowLog.getLogsForTag("RiverDragon Firebase").get(0).msg);
    }

    @Test
    public void logInChecksFieldsSavesTheAccountAndOpensTheHub() throws Exception {
        signUp("ann", "secret1");
        Activity activity = launch();
        // Both fields are empty, so getting the account message first shows that the account is
        // checked before the password.
        click(activity, R.id.btn_login);
        assertEquals("Please input account", popup(activity));
        click(activity, R.id.btn_close);
        assertNull(popup(activity));
        type(activity, R.id.edit_account, "ann");
        click(activity, R.id.btn_login);
        assertEquals("Please input password", popup(activity));

        type(activity, R.id.edit_password, "wrong");
        click(activity, R.id.btn_login);
        // Right after the click, before the looper runs the answer, only the loading layout is
        // showing.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_loading).getVisibility());
        awaitServer(activity);
        assertEquals("Wrong account or password", popup(activity));

        // The box starts unchecked, as the last test shows, so this one click turns Remember on
        // before the good login.
        click(activity, R.id.chk_remember);
        Intent hub = logIn(activity, "ann", "secret1");
        SharedPreferences pref = activity.getSharedPreferences("com.rendabex.finfrenzy", Context.MODE_PRIVATE);
        assertEquals("ann", pref.getString("Account", null));
        assertEquals("secret1", pref.getString("Password", null));
        assertTrue(pref.getBoolean("Remember", false));
        assertEquals(MainActivity.class.getName(), hub.getComponent().getClassName());
        assertEquals("ann", hub.getStringExtra("username"));
        assertEquals("secret1", hub.getStringExtra("password"));
        // the stand-in takes the token that it issued
        URL url = new URL(Global.server_url + "/hub?username=ann&token=" + hub.getStringExtra("token"));
        // A 200 means the token in the hub intent is the one the server issued on this login.
        assertEquals(200, ((HttpURLConnection) url.openConnection()).getResponseCode());

        // With the server gone the request cannot connect, and the app shows its network error
        // rather than the wrong-password popup.
        server.stop();
        logIn(activity, "ann", "secret1");
        assertEquals("Bad internet or server error.", popup(activity));
    }

    @Test
    public void rememberedLoginFillsTheNextStart() throws Exception {
        signUp("bob", "pw");
        Activity first = launch();
        click(first, R.id.chk_remember);
        // Remember is checked, so this login stores the account, the password and the flag for the
        // next start.
        logIn(first, "bob", "pw");

        Activity second = launch();
        assertEquals("bob", ((TextView) second.findViewById(R.id.edit_account)).getText().toString());
        assertEquals("pw", ((TextView) second.findViewById(R.id.edit_password)).getText().toString());
        assertTrue(((CheckBox) second.findViewById(R.id.chk_remember)).isChecked());
        // Unticks the restored box, so this login runs without Remember.
        click(second, R.id.chk_remember);
        logIn(second, "bob", "pw");
        // without Remember the password is not kept on the device
        assertFalse(second.getSharedPreferences("com.rendabex.finfrenzy", Context.MODE_PRIVATE).contains("Password"));

        Activity third = launch();
        // After a login without Remember, the account field starts empty too, not only the
        // password.
        assertEquals("", ((TextView) third.findViewById(R.id.edit_account)).getText().toString());
        assertFalse(((CheckBox) third.findViewById(R.id.chk_remember)).isChecked());
    }

    @Test
    public void signUpChecksEachFieldInOrder() throws Exception {
        Activity activity = launch();
        View panel = activity.findViewById(R.id.layout_registration);
        click(activity, R.id.btn_signup);
        assertEquals(View.VISIBLE, panel.getVisibility());
        click(activity, R.id.closeSignup);
        assertEquals(View.GONE, panel.getVisibility());

        int[] fields = {R.id.input_register_name, R.id.input_register_username, R.id.input_register_password,
                R.id.input_register_confirmpassword, R.id.input_register_email, R.id.input_register_phone};
        String[] messages = {"Please input name", "Please input user id", "Please input password",
                "Password confirmation is wrong", "Please input email", "Please input phone"};
        // Each round submits, expects the message for the first empty field, then fills that field
        // with x so the next round reaches the next check. At i = 3 the password is x and the
        // confirmation is empty, which gives the confirmation message. Once both are x they match,
        // and the email is checked next.
        for (int i = 0; i < fields.length; i++) {
            click(activity, R.id.btn_register_submit);
            assertEquals(messages[i], popup(activity));
            type(activity, fields[i], "x");
        }
    }

    @Test
    public void signUpRegistersThenLogsInOnce() throws Exception {
        Activity activity = signUp("carol", "pw3");
        assertEquals("User successfully registered", popup(activity));
        // Closing the success popup starts a login with the new account, which ends by opening the
        // hub.
        click(activity, R.id.btn_close);
        awaitServer(activity);
        Intent hub = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), hub.getComponent().getClassName());
        assertEquals("carol", hub.getStringExtra("username"));

        // The panel still holds carol's data, so resubmitting asks to register the same user id
        // again.
        click(activity, R.id.btn_register_submit);
        awaitServer(activity);
        assertEquals("This user id is already taken", popup(activity));
        click(activity, R.id.btn_close); // no second login
        // Loading stays hidden, so closing this error popup started no login.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_loading).getVisibility());

        server.stop();
        click(activity, R.id.btn_register_submit);
        awaitServer(activity);
        assertEquals("Bad internet or server error.", popup(activity));
    }
}
