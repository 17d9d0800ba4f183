/*
 * Sign-in screen built on AuthenticationActivity. When external storage is not mounted, it only
 * starts RouterActivity with FLAG_ACTIVITY_CLEAR_TOP. Otherwise it picks a layout, wires the
 * fields and buttons, and passes submitted credentials to the inherited login method. The layout
 * is either a device-specific sign-in layout, or a re-sign-in layout when the stored token has
 * expired or DRM is marked corrupted. Success finishes with RESULT_OK, the try-app button finishes
 * with result 77 after starting trial mode, and the other buttons open store pages. userDismissed
 * and RouterActivity's killed-by-Android flag record whether the user closed the screen.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.drbd.mobile.reader.librarycode.ActionTracker;
import com.draratro.drbd.mobile.reader.librarycode.R;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.fragments.WebViewFragment;
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.region.RegionSettingsFactory;
import com.draratro.drbd.reader.android.util.LogAdapter;

public class LoginActivity extends AuthenticationActivity implements OnClickListener {

    private static final String logTag = LoginActivity.class.getSimpleName();

    private EditText userNameField;
    private EditText passwordField;
    private Button submitButton;
    /**
     * Read from the "tokenExpired" preference in onCreate. When true it selects the re-sign-in
     * layout and turns on the stored user-name hash check at submit.
     */
    private boolean tokenExpiredMode = false;

    /**
     * Set only by back press; onDestroy treats it being false as the system destroying the
     * activity.
     */
    private boolean userDismissed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogAdapter.verbose(logTag, "onCreate");
        super.onCreate(savedInstanceState);

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Intent routerIntent = new Intent(this, RouterActivity.class);
            routerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(routerIntent);
        } else {
            tokenExpiredMode = AppPreferencesIf.getInstance().getBoolValue("tokenExpired");
            LogAdapter.verbose(logTag,
                    "mTokenexpiredmode: " + tokenExpiredMode + "  " + AppPreferencesIf.getInstance().getBoolValue("tokenExpired"));
            // Window features must be requested before any content is set, and setupContentView
            // calls setContentView, so this call has to stay ahead of it.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Intent intent = getIntent();
            // Either extra may be missing; null values are skipped by the TextUtils.isEmpty checks
            // in setupContentView.
            String username = intent.getStringExtra("username");
            String password = intent.getStringExtra("password");
            setupContentView(username, password);
        }
    }

    private boolean isMarlinDrmDeauthFailed() {
        // Only the exact string "true" counts; any other stored value means deauthorization did
        // not fail.
        return AppNetworkPreferencesIf.getInstance().getStringValue("isMarlinDrmDeauthFailed").equals("true");
    }

    /**
     * Message precedence: a corrupted DRM state wins over a failed deauthorization, which wins
     * over the plain token-expired text.
     */
    private void loadReSigninLayout(boolean isDrmCorrupted) {
        setContentView(R.layout.resign_in);
        int resourceID = 0;
        if (isDrmCorrupted) {
            resourceID = R.string.STR_MSG_DRM_ERROR;
        } else if (isMarlinDrmDeauthFailed()) {
            resourceID = R.string.STR_MSG_SIGN_IN_AGAIN;
        } else {
            resourceID = R.string.STR_MSG_TOKEN_EXPIRED_SIGNIN_INT;
        }

        ((TextView) findViewById(R.id.sign_in_label)).setText(resourceID);
    }

    /**
     * Only the generic layout gets its create-account and sign-in labels set in code; the S1 and
     * S2 layouts keep their own text. Each of the three layouts needs createAcct and
     * buttonGoToStore, since they are used without null checks.
     */
    private void loadSigninLayout() {
        if (ClientConfigMgr.isS1Device()) {
            setContentView(R.layout.sign_in_s1);
        } else if (ClientConfigMgr.isS2Device()) {
            setContentView(R.layout.sign_in_s2);
        } else {
            setContentView(R.layout.sign_in);
            ((TextView) (findViewById(R.id.createAcct))).setText(R.string.STR_CREATE_ACCOUNT_JP);
            ((TextView) (findViewById(R.id.widget35))).setText(R.string.STR_CUSTOMERS_SIGNIN_JP);
        }
        findViewById(R.id.createAcct).setOnClickListener(this);
        findViewById(R.id.buttonGoToStore).setOnClickListener(this);
    }

    /**
     * Each call builds a new watcher, one per field; any edit in either field re-evaluates whether
     * submit is enabled.
     */
    private TextWatcher getTextWatcherForUserAndPassword() {
        return new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setSignInButtonStatus();
            }
        };
    }

    @SuppressLint("NewApi")
    private void setupEditText_forUserNameAndPassword() {

        userNameField = (EditText) findViewById(R.id.userName);
        passwordField = (EditText) findViewById(R.id.password);
        // submitButton is assigned before the watchers are attached, because the setText calls
        // that follow fire them and setSignInButtonStatus dereferences it.
        submitButton = (Button) findViewById(R.id.submitbtn);
        userNameField.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        passwordField.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        userNameField.addTextChangedListener(getTextWatcherForUserAndPassword());
        passwordField.addTextChangedListener(getTextWatcherForUserAndPassword());

        // Enter or D-pad center pressed down in the password field acts like tapping submit and
        // consumes the event. Other keys and key-up events return false for default handling. This
        // calls onClick directly even while the button is disabled, so the submit branch keeps its
        // own blank check.
        passwordField.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            onClick(findViewById(R.id.submitbtn));

                            return true;
                        default:
                            break;
                    }
                }

                return false;
            }
        });

        // userName is the inherited field. If it is empty the field shows the ID hint, otherwise
        // it is prefilled; a non-empty username extra then overrides this in setupContentView.
        if (TextUtils.isEmpty(userName)) {
            userNameField.setHint(R.string.STR_MY_SONY_ID);
        } else {
            userNameField.setText(userName);
        }

    }

    private void setupButton_forSubmit() {
        submitButton = (Button) findViewById(R.id.submitbtn);
        submitButton.setOnClickListener(this);
        setSignInButtonStatus();
    }

    private void setupButton_forForgotPassword() {
        Button forgotPasswdURL = (Button) findViewById(R.id.forgotPasswdUrl);
        forgotPasswdURL.setOnClickListener(this);
        String forgotPasswdText = getResources().getString(R.string.STR_FORGOT_PASSWORD);
        SpannableString spannableForgotPasswdText = new SpannableString(forgotPasswdText);
        spannableForgotPasswdText.setSpan(new UnderlineSpan(), 0, spannableForgotPasswdText.length(), 0);
        forgotPasswdURL.setText(spannableForgotPasswdText);
    }

    private void setupContentView(String username, String password) {
        boolean isDrmCorrupted = AppNetworkPreferencesIf.getInstance().getStringValue("isDrmCorrupted").equals("true");
        LogAdapter.verbose(logTag, "setupContentView(): isDrmCorrupted=" + isDrmCorrupted);

        // The normal layout is used only when the token has not expired and DRM is not marked
        // corrupted; either condition shows the re-sign-in layout.
        if (!tokenExpiredMode && !isDrmCorrupted) {
            loadSigninLayout();
        } else {
            loadReSigninLayout(isDrmCorrupted);
        }
        // The try-app button and the fields wired below must exist in every layout either branch
        // can load.
        findViewById(R.id.btn_goto_library).setOnClickListener(this);

        // Fields are set up before they are filled and before setupButton_forSubmit, whose status
        // check reads both fields.
        setupEditText_forUserNameAndPassword();

        if (!TextUtils.isEmpty(username))
            userNameField.setText(username);

        if (!TextUtils.isEmpty(password))
            passwordField.setText(password);

        setupButton_forSubmit();
        setupButton_forForgotPassword();

    }

    @TargetApi(9)
    @Override
    protected void onResume() {
        super.onResume();
        // Orientation is reapplied on each resume: S2 devices are held in sensor landscape, all
        // others in sensor portrait.
        if (ClientConfigMgr.isS2Device()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.draratro.drbd.mobile.reader.librarycode.activities.AuthenticationActivity
     * #onAuthenticationResult(boolean)
     */
    @Override
    protected void onAuthenticationResult(final boolean isLoginSuccess) {
        // A failed login leaves the screen open with no result set here.
        if (isLoginSuccess) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private String getStorePromotionURL() {
        return RegionSettingsFactory.getInstance().getStringValue("promotion");
    }

    private String getStoreHomeURL() {
        return RegionSettingsFactory.getInstance().getStringValue("home");
    }

    /**
     * Users who are not logged in get the promotion page; logged-in users get the store home page.
     */
    private boolean isGoToPromotionUrlConditionSatisfied() {
        return !ClientConfigMgr.loggedIn();
    }

    @Override
    public void onClick(View view) {
        LogAdapter.debug(logTag, "onClick()");

        int id = view.getId();
        if (id == R.id.btn_goto_library) {
            LogAdapter.debug(logTag, "startReading");
            ActionTracker.trackEvent("LoginView", "Select_Login", "Try_App", Long.valueOf(0));
            // Result code 77 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller
            // can tell this exit apart. It is set before finish so the caller receives it.
            setResult(77);
            ReaderApp.getInstance().startTrialMode();
            finish();
        } else if (id == R.id.createAcct) {
            LogAdapter.debug(logTag, "createAccount");
            // WebViewFragment.logout is called before the account-creation page opens, unlike the
            // other store links.
            WebViewFragment.logout(this);
            ActionTracker.trackEvent("LoginView", "Select_Login", "Create_Account", Long.valueOf(0));
            WebStoreActivity.launchUrl(this, RegionSettingsFactory.getInstance().getStringValue("create"), false);
        } else if (id == R.id.buttonGoToStore) {
            LogAdapter.debug(logTag, "go to store");
            ActionTracker.trackEvent("LoginView", "Select_Login", "Shop_eBook", Long.valueOf(0));
            if (isGoToPromotionUrlConditionSatisfied()) {
                LogAdapter.debug(logTag, "goto promotion URL: " + getStorePromotionURL());
                WebStoreActivity.launchUrl(this, getStorePromotionURL());
            } else {
                WebStoreActivity.launchUrl(this, getStoreHomeURL());
            }
        } else if (id == R.id.forgotPasswdUrl) {
            LogAdapter.debug(logTag, "forgot password");
            WebStoreActivity.launchUrl(this, RegionSettingsFactory.getInstance().getStringValue("password"), false);
        } else if (id == R.id.submitbtn) {
            LogAdapter.debug(logTag, "submit");

            userName = userNameField.getText().toString();
            userPassword = passwordField.getText().toString();
            String storedUserNameHash = AppPreferencesIf.getInstance().getStringValue("uInfo");
            hideSoftKeyBoard();
            if (userName.equals("") || userPassword.equals("")) {
                LogAdapter.verbose("UserName and Password", "Blank");
                Toast.makeText(LoginActivity.this, R.string.STR_MSG_EMAIL_BLANK, Toast.LENGTH_LONG).show();
            } else {
                // Login proceeds unless all three conditions hold: token-expired mode, an empty
                // "uInfo2" value, and a hash of the entered name that differs from the stored
                // "uInfo". Outside token-expired mode any name is accepted. Inside it, with
                // "uInfo2" empty, only a name hashing to the stored value passes, and any other
                // name gets the different-login toast.
                if (!tokenExpiredMode || !TextUtils.isEmpty(AppPreferencesIf.getInstance().getStringValue("uInfo2"))
                        || getUserNameHashVal(userName).equals(storedUserNameHash)) {
                    login(userName, userPassword);
                } else {
                    LogAdapter.verbose(logTag, "After update, Username is different from old one: " + storedUserNameHash);
                    Toast diffToast = Toast.makeText(this, getString(R.string.STR_MSG_DIFFERENT_LOGIN_FORMAT), Toast.LENGTH_LONG);
                    diffToast.show();
                }
            }
        }
    }

    private boolean isValidEMail(String email) {
        boolean isEmail = false;
        try {
            if (null != email) {
                if (email.contains("@") && email.contains(".")) {
                    int atindex = email.indexOf("@");
                    int dotindex = email.lastIndexOf(".");
                    if (atindex > 0 && atindex < dotindex && dotindex < email.length() - 1) {
                        // user@example.com
                        isEmail = true;
                    }
                }
            }
        } catch (Exception ex) {
            LogAdapter.error(logTag, "isValidEMail(String)", ex);
        }

        return isEmail;
    }

    private void setSignInButtonStatus() {
        // Trimmed, so fields holding only spaces keep the submit button disabled.
        String username = userNameField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        if (username.length() > 0 && password.length() > 0) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    private void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(userNameField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onDestroy() {
        LogAdapter.verbose(logTag, "onDestroy()  humanKilled: " + userDismissed + " killedByAndroid: " + RouterActivity.getKilledByAndroidFlag());
        // Any destruction without a prior back press sets RouterActivity's shared flag, including
        // destruction after a successful login or a try-app finish.
        if (!userDismissed)
            RouterActivity.setKilledByAndroidFlag(true);
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Only adds logging; every finish path, including back press, passes through here.
        LogAdapter.verbose(logTag, "finish(), killedByAndroid: " + RouterActivity.getKilledByAndroidFlag());
        super.finish();
    }

    /**
     * Unlike default back handling, this clears the shared flag and calls finish directly.
     * userDismissed is set first so that onDestroy leaves the flag cleared.
     */
    @Override
    public void onBackPressed() {
        LogAdapter.verbose(logTag, "onBackPressed(), killedByAndroid: " + RouterActivity.getKilledByAndroidFlag());
        userDismissed = true; //Since we now know that user dismissed the activity and not Android, we set this flag to true
        RouterActivity.setKilledByAndroidFlag(false); //And this flag to false
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

}
