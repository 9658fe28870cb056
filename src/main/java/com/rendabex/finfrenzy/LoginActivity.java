/*
 * Runs the login and signup screen. It fills the form from remembered credentials, checks the
 * input, and posts JSON to the login or signup endpoint through a Volley queue created for each
 * call. When login returns a token, it starts MainActivity with the account, password and token as
 * extras. One popup view shows every error and success message, and its close button completes a
 * successful signup by logging in once with the submitted credentials. The system bars are hidden
 * again whenever they reappear or the window regains focus.
 */
package com.rendabex.finfrenzy;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Keys in the SharedPreferences file named after the package; PREF_REMEMBER decides whether
     * onCreate fills the form, and login writes all three.
     */
    String PREF_ACC = "Account";
    String PREF_PASS = "Password";
    String PREF_REMEMBER = "Remember";

    ConstraintLayout topFrame;
    /**
     * Set to true only after a signup response with status "success"; the popup close button reads
     * it and clears it, so the automatic login runs once per successful signup.
     */
    private Boolean isSignup;
    /**
     * Copied from the form just before the signup request is sent, so the follow-up login uses the
     * submitted values even if the fields are edited while the popup is open.
     */
    private String signupUsername;
    private String signupPassword;
    /**
     * Cached in onCreate and read by the visibility listener and onWindowFocusChanged, both of
     * which depend on it being set first.
     */
    private View decorView;

    /**
     * Registered as a field initializer because the activity result API requires registration
     * before the activity reaches STARTED; the grant result is ignored.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            });
    /**
     * Asks only when the permission is not yet granted and no rationale is due; when
     * shouldShowRequestPermissionRationale returns true, nothing is requested and no rationale is
     * shown.
     */
    private void askNotificationPermission() {
        if (!(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)
                && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSignup = false;
        decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // SYSTEM_UI_FLAG_VISIBLE is 0, so this fires only when every hide flag has been
                // cleared, for example after the user reveals the bars, and then sets them again.
                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE)
                    decorView.setSystemUiVisibility(hideSystemBars());
            }
        });
        // Must come before initListeners and the prefill below, because both look up views from
        // this layout.
        setContentView(R.layout.activity_login);

        // request notification permission
        askNotificationPermission();

        // initialize listeners
        initListeners();

        // The form is filled only if the last successful login had "remember" checked: otherwise
        // login stores Remember as false and removes the password, so this branch is skipped.
        SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        if (pref.getBoolean(PREF_REMEMBER, false)) {
            String account = pref.getString(PREF_ACC, "");
            String password = pref.getString(PREF_PASS, "");
            if (!account.equals("") && !password.equals("")) {
                AppCompatEditText account_edit = findViewById(R.id.edit_account);
                AppCompatEditText password_edit = findViewById(R.id.edit_password);
                account_edit.setText(account);
                password_edit.setText(password);
                ((CheckBox) findViewById(R.id.chk_remember)).setChecked(true);
            }
        }

        // Subscribes this install to the "FinFrenzy" topic so messages sent to that topic reach
        // the device; the completion outcome does not change anything here.
        FirebaseMessaging.getInstance().subscribeToTopic("FinFrenzy")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        task.isSuccessful();
                    }
                });

        // The fetched token is only reported in the log as received or failed; nothing in this
        // code sends it anywhere.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("RiverDragon Firebase", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Log that a registration token is available, without the token itself
                        Log.d("FinFrenzy Firebase", "FCM registration token received");
                    }
                });
    }

    /**
     * Hides the keyboard only while the input method is accepting text, using the window token of
     * the view that currently has focus.
     */
    public static void hideSoftKeyboard(AppCompatActivity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isAcceptingText()) {
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(),
                    0
            );
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applies the immersive flags again each time the window gains focus.
        if (hasFocus)
            decorView.setSystemUiVisibility(hideSystemBars());
    }

    /**
     * The LAYOUT_* flags lay content out as if the bars were absent, so the content does not shift
     * when the bars appear or disappear. IMMERSIVE_STICKY lets a swipe show the bars for a moment
     * without clearing these flags.
     */
    private int hideSystemBars() {
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    private void initListeners() {

        // Login button event listener
        findViewById(R.id.btn_login).setOnClickListener(view -> {
            AppCompatEditText txt_account = findViewById(R.id.edit_account);
            AppCompatEditText txt_password = findViewById(R.id.edit_password);

            String account = txt_account.getText().toString();
            String password = txt_password.getText().toString();

            // Only an empty string counts as missing, so an account of " " passes and is sent to
            // the server.
            if (account.equals("")) {
                showPopup("Please input account");
            } else if (password.equals("")) {
                showPopup("Please input password");
            } else {
                login(account, password);
            }
        });

        // Close button event listener in error popup
        findViewById(R.id.btn_close).setOnClickListener(v -> {
            // The flag is cleared before login runs. If the login then fails and shows its own
            // popup, closing that popup does not log in again.
            findViewById(R.id.layout_popup).setVisibility(View.GONE);
            if (isSignup) {
                // log in only once with the freshly registered account
                isSignup = false;
                login(signupUsername, signupPassword);
            }
        });

        // Submit button event listener in signup page
        findViewById(R.id.btn_register_submit).setOnClickListener(v -> {
            signup();
        });

        // Close button event listener in signup page
        findViewById(R.id.closeSignup).setOnClickListener(v -> {
            findViewById(R.id.layout_registration).setVisibility(View.GONE);
        });

        // Signup button event listener in login page
        findViewById(R.id.btn_signup).setOnClickListener(v -> {
            // Showing or hiding the registration overlay keeps whatever was typed, and a later
            // signup reads those same fields.
            findViewById(R.id.layout_registration).setVisibility(View.VISIBLE);
        });

        topFrame = findViewById(R.id.topFrame);
        // Returns false so the touch is not consumed and views under the frame still get it after
        // the keyboard is hidden.
        topFrame.setOnTouchListener((v, event) -> {
            hideSoftKeyboard(LoginActivity.this);
            return false;
        });
    }

    /**
     * Shows the loading overlay, then posts {"username":…, "password":…} to server_url +
     * login_api. Both callbacks hide the overlay and stop this call's own queue.
     */
    private void login(String account, String password) {
        final ConstraintLayout layout_loading = findViewById(R.id.layout_loading);
        layout_loading.setVisibility(View.VISIBLE);

        try {
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            String URL = Global.server_url + Global.login_api;
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("username", account);
            jsonBody.put("password", password);
            final String requestBody = jsonBody.toString();

            // Chooses the outcome from the response body: "token" wins over "error", and a body
            // with neither key, or one that is not valid JSON, shows the generic message.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, response -> {
                // the response carries the session token, so it is not logged
                Log.i("VOLLEY", "login response received");
                layout_loading.setVisibility(View.GONE);

                try {
                    JSONObject respObj = new JSONObject(response);
                    if (respObj.has("token")) {
                        String token = respObj.getString("token");

                        // Account is always saved and Remember mirrors the checkbox. With the box
                        // unchecked, the password is removed and Remember is false, so the next
                        // start leaves the form empty.
                        SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                        SharedPreferences.Editor prefEditor = pref.edit();
                        prefEditor.putString(PREF_ACC, account);
                        prefEditor.putString(PREF_PASS, password);
                        CheckBox chkBox = findViewById(R.id.chk_remember);
                        prefEditor.putBoolean(PREF_REMEMBER, chkBox.isChecked());
                        if (!chkBox.isChecked())
                            prefEditor.remove(PREF_PASS); // kept only to fill the next start
                        prefEditor.apply();

                        // LoginActivity is not finished here, so when MainActivity finishes on
                        // "logout" this screen is shown again.
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.putExtra("username", account);
                        intent.putExtra("password", password);
                        intent.putExtra("token", token);
                        startActivity(intent);
                    } else if (respObj.has("error")) {
                        showPopup(respObj.getString("error"));
                    } else {
                        showPopup("Bad internet or server error.");
                    }
                } catch (Exception e) {
                    showPopup("Bad internet or server error.");
                }
                // Each call builds its own queue, so stopping it here after the response ends only
                // this request's queue.
                requestQueue.stop();
            }, error -> {
                layout_loading.setVisibility(View.GONE);
                requestQueue.stop();
                showPopup("Bad internet or server error.");
            }) {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() throws AuthFailureError {

                    try {
                        // Encodes the JSON as UTF-8 to match the charset declared in
                        // getBodyContentType.
                        return requestBody == null ? null : requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        return null;
                    }
                }
            };

            requestQueue.add(stringRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One popup is shared by every message; a new message overwrites the text, and the close
     * button's behaviour depends on isSignup at the time it is pressed.
     */
    private void showPopup(String msg) {
        ConstraintLayout popup = findViewById(R.id.layout_popup);
        popup.setVisibility(View.VISIBLE);

        TextView txtView = findViewById(R.id.text_popup_content);
        txtView.setText(msg);
    }

    /**
     * Checks run in order and only the first failure is shown. For example, password "a" with
     * confirmation "b" and an empty email reports the confirmation mismatch, because that check
     * comes before the email check.
     */
    private void signup() {
        String name = ((AppCompatEditText) findViewById(R.id.input_register_name)).getText().toString();
        String username = ((AppCompatEditText) findViewById(R.id.input_register_username)).getText().toString();
        String password = ((AppCompatEditText) findViewById(R.id.input_register_password)).getText().toString();
        String password_confirm = ((AppCompatEditText) findViewById(R.id.input_register_confirmpassword)).getText().toString();
        String email = ((AppCompatEditText) findViewById(R.id.input_register_email)).getText().toString();
        String phone = ((AppCompatEditText) findViewById(R.id.input_register_phone)).getText().toString();

        if (name.equals("")) {
            showPopup("Please input name");
        } else if (username.equals("")) {
            showPopup("Please input user id");
        } else if (password.equals("")) {
            showPopup("Please input password");
        } else if (!password.equals(password_confirm)) {
            showPopup("Password confirmation is wrong");
        } else if (email.equals("")) {
            showPopup("Please input email");
        } else if (phone.equals("")) {
            showPopup("Please input phone");
        } else {
            final ConstraintLayout layout_loading = findViewById(R.id.layout_loading);
            layout_loading.setVisibility(View.VISIBLE);

            try {
                RequestQueue requestQueue = Volley.newRequestQueue(this);
                String URL = Global.server_url + Global.signup_api;
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("name", name);
                jsonBody.put("username", username);
                jsonBody.put("password", password);
                jsonBody.put("password_confirmation", password_confirm);
                jsonBody.put("email", email);
                jsonBody.put("phone", phone);
                final String requestBody = jsonBody.toString();
                // Saved before the request is queued so the popup close handler can log in with
                // them once isSignup becomes true.
                signupUsername = username;
                signupPassword = password;

                StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, response -> {
                    Log.i("VOLLEY", response);
                    layout_loading.setVisibility(View.GONE);

                    try {
                        JSONObject respObj = new JSONObject(response);
                        // Success requires "status" equal to "success". Any other status shows the
                        // server's "error" if one is present, and a missing status shows the
                        // generic message. The login itself waits until the user closes the
                        // success popup.
                        if (respObj.has("status")) {
                            String status = respObj.getString("status");
                            if (status.equals("success")) {
                                isSignup = true;
                                showPopup("User successfully registered");
                            } else if (respObj.has("error")) {
                                showPopup(respObj.getString("error"));
                            } else {
                                showPopup("Bad internet or server error.");
                            }
                        } else {
                            showPopup("Bad internet or server error.");
                        }
                    } catch (Exception e) {
                        showPopup("Bad internet or server error.");
                    }
                    requestQueue.stop();
                }, error -> {
                    layout_loading.setVisibility(View.GONE);
                    requestQueue.stop();
                    showPopup("Bad internet or server error.");
                }) {
                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {

                        try {
                            return requestBody == null ? null : requestBody.getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            return null;
                        }
                    }
                };

                requestQueue.add(stringRequest);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
