/*
 * Runs the sign-in screen. onCreate shows the login form fragment. Both the onLogin button handler
 * and the keyboard Done action call processLoginDetails, which validates the email and password,
 * hashes the password with SHA-256 and passes a User to WebAPI.userLogin. On success the returned
 * user is stored with PreferencesHelper, MainActivity starts and this activity finishes; on
 * failure a snackbar appears. onForgotPwd swaps in a reset form, whose onResetPwd sends the email
 * to WebAPI.forgotPassword and takes the form off the back stack once the server accepts it.
 */
package com.elladex.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elladex.android.R;
import com.elladex.android.UIApplication;
import com.elladex.android.entities.User;
import com.elladex.android.fragments.ForgotPwdFragment;
import com.elladex.android.fragments.LoginFragment;
import com.elladex.android.helpers.PreferencesHelper;
import com.elladex.android.helpers.Utils;
import com.elladex.android.interfaces.Callback;
import com.elladex.android.networking.WebAPI;

import org.json.JSONException;

public class LoginActivity extends BaseActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();
/**
 * Holds this activity so intents built inside anonymous callbacks have a Context, since `this`
 * there is the callback object.
 */
private Context mContext;
    /**
     * Anchor view for every snackbar in this class and for the Utils validators; it is set in
     * onCreate, so handlers rely on that having run.
     */
    RelativeLayout rootView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mContext = this;
        rootView = (RelativeLayout) findViewById(R.id.loginRoot);
        Fragment loginFragment = LoginFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The entry is named "loginFragment", and the overridden onBackPressed only pops entries
        // named "forgotPwdFragment", so Back never removes this form.
        fragmentManager.beginTransaction()
            .replace(R.id.login_fragment_cont, loginFragment)
            .addToBackStack("loginFragment")
            .commit();
    }


    @Override
    protected void onResume(){
        super.onResume();
        EditText password = (EditText) findViewById(R.id.password);
        // The password field is gone while the forgot password form shows.
        if (password != null) password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action triggers a login. Returning false leaves the action
                // unconsumed, so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // toggleSoftInput flips the keyboard's visibility; while it is open at Done,
                    // this hides it before the request goes out.
                    if(imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    processLoginDetails();
                }
                return false;
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
    }

    /**
     * The View parameter matches the signature of an android:onClick handler.
     */
    public void onLogin(View v){
        processLoginDetails();
    }

    /**
     * The fields are looked up again on each call rather than cached. Because && short-circuits,
     * the password is not checked when the email fails, so only one message shows.
     */
    private void processLoginDetails(){
        EditText email = (EditText) findViewById(R.id.email);
        EditText password = (EditText) findViewById(R.id.password);

        if (validateEmail(email) && validatePassword(password)) {
            User user = new User();
            user.setEmail(email.getText().toString());
            String pwd = password.getText().toString();
            // Only the SHA-256 digest goes into the User that is sent.
            pwd = Utils.generateSHA256(pwd);
            user.setPassword(pwd);
            doUserLogin(user);
        }
    }

    /**
     * user carries the submitted email and the already hashed password, which the success path
     * copies into the stored user.
     */
    private void doUserLogin(User user){
        WebAPI.userLogin(user, new Callback<User>() {
            @Override
            public void success(User rtnUser) throws JSONException {
                // Keep the credentials used for the login in the stored user.
                rtnUser.setEmail(user.getEmail());
                rtnUser.setPassword(user.getPassword());
                // Login time is stored as epoch milliseconds.
                rtnUser.setLoggedIn(System.currentTimeMillis());
                PreferencesHelper.storeUserLogin(rtnUser, UIApplication.getAppContext());
                // The callback may run off the main thread, so switch back to it.
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mContext,MainActivity.class);
                        // Start MainActivity in a new task, clearing activities above it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        LoginActivity.this.finish();
                    }
                });
            }

            @Override
            public void failure(String error, int code) {
                // Only the code is logged and the error text is dropped; the user always sees the
                // same generic message.
                Log.e(TAG, "Error: " + code);
                showSnackbar(getResources().getString(R.string.alert_login_error_generic_message), rootView);
            }
        });
    }

    /**
     * Swaps this screen for RegisterActivity, using the same flags as the post-login jump, and
     * finishes this one.
     */
    public void onRegister(View v){
        Intent intent = new Intent(mContext,RegisterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this.finish();
    }

    /**
     * The back stack name "forgotPwdFragment" is the key that sendForgotPwd and onBackPressed
     * search for when removing this form.
     */
    public void onForgotPwd(View v){
        Fragment forgotPwdFragment = ForgotPwdFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.login_fragment_cont, forgotPwdFragment)
                .addToBackStack("forgotPwdFragment")
                .commit();
    }

    public void onResetPwd(View v){
        processForgotPwd();
    }

    private void processForgotPwd(){
        EditText forgotPWDEmail = (EditText) findViewById(R.id.forgotPWDEmail);
        // An invalid address sends nothing and shows enter_valid_email.
        if (validateEmail(forgotPWDEmail)) {
            String eMail = forgotPWDEmail.getText().toString();
            sendForgotPwd(eMail);
        } else {
            showSnackbar(getResources().getString(R.string.enter_valid_email), rootView);
        }
    }

    /**
     * A false reply and a network failure both end in forgot_pwd_reset_failed; only true pops the
     * reset form and confirms.
     */
    public void sendForgotPwd(String email){
        WebAPI.forgotPassword(email, new Callback<Boolean>() {
            @Override
            public void success(final Boolean emailResp) throws JSONException {
                // The callback may run off the main thread, so switch back to it.
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(emailResp){
                            FragmentManager fragmgr = getSupportFragmentManager();
                            // popBackStack is asynchronous, so the count does not shrink inside
                            // the loop; one pop is queued for each entry with the matching name.
                            for (int i = 0; i < fragmgr.getBackStackEntryCount(); i++) {
                                if (fragmgr.getBackStackEntryAt(i).getName()
                                        .equalsIgnoreCase("forgotPwdFragment"))
                                    fragmgr.popBackStack();
                            }
                            showSnackbar(getResources().getString(R.string.forgot_pwd_reset), rootView);
                        }
                        else{
                            showSnackbar(getResources().getString(R.string.forgot_pwd_reset_failed), rootView);
                        }
                    }
                });
            }

            @Override
            public void failure(String error, int code) {
                Log.e(TAG, "code: " + String.valueOf(code) + " error: " + error);
                showSnackbar(getResources().getString(R.string.forgot_pwd_reset_failed), rootView);
            }
        });
    }

    /**
     * Returns only the isValid flag. Callers read the field text again instead of using the
     * result's parsed address.
     */
    public boolean validateEmail(EditText editText){
        Utils utils = new Utils();
        Utils.EmailResult emailResult = utils.validateEmail(
                rootView, editText,
                true,
                R.string.enter_valid_email,
                0,
                0, 0,
                0, false, false, true
        );
        return emailResult.isValid;
    }

    public boolean validatePassword(EditText editText){
        boolean isValid = false;
        Utils utils = new Utils();
        Utils.StringResult stringResult = utils.validateString(
                rootView, editText,
                true, R.string.enter_valid_password,
                0, 0, 0, 0,
                false, false, true
        );
        if(stringResult.isValid)
        {
            // After Utils accepts the field, a minimum length of 4 applies: "abc" shows
            // validate_password_error, refocuses the field and returns false, while "abcd" returns
            // true.
            if(stringResult.string.length()<4){
                showSnackbar(this.getResources().getString(R.string.validate_password_error), rootView);
                editText.requestFocus();
            }
            else isValid = stringResult.isValid;
        }
        return isValid;
    }

    @Override
    public void onBackPressed() {
        // super is not called. On the plain login form Back does nothing, and with the reset form
        // showing it only pops that form.
        FragmentManager fragmgr = getSupportFragmentManager();
        for (int i = 0; i < fragmgr.getBackStackEntryCount(); i++) {
            if (fragmgr.getBackStackEntryAt(i).getName()
                    .equalsIgnoreCase("forgotPwdFragment")) {
                fragmgr.popBackStack();
            }
        }
    }
}
