/*
 * Runs the sign-up screen. onCreate binds the form fields and fills in the names and email when
 * the launching intent carries a User under USER_LOGIN_KEY. onRegister runs validate(), which
 * copies each valid field into the static newUser (with the password hashed), and then checks
 * newUser against the confirm text with User.isValidForRegistration. It then requires the terms
 * box and sends a User built from the fields to WebAPI.userRegister. A successful registration is
 * followed by WebAPI.userLogin with that same User; the logged-in user is stored via
 * PreferencesHelper and MainActivity replaces this activity. A failure at any stage shows a
 * snackbar on rootView.
 */
package com.elladex.android.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.elladex.android.R;
import com.elladex.android.UIApplication;
import com.elladex.android.entities.User;
import com.elladex.android.helpers.PreferencesHelper;
import com.elladex.android.helpers.Utils;
import com.elladex.android.interfaces.Callback;
import com.elladex.android.networking.WebAPI;

import org.json.JSONException;

public class RegisterActivity extends BaseActivity {

    private static final String TAG = RegisterActivity.class.getSimpleName();
    /**
     * Intent extra key for a serializable User whose names and email prefill the form.
     */
    public static final String USER_LOGIN_KEY = "userloginkey";
    CheckBox chkTandC;
    private Context mContext;
    RelativeLayout rootView;
    EditText firstName ;
    EditText lastName ;
    EditText email;
    EditText enterPassword;
    EditText confirmPassword;
    /**
     * Static, so a single User is shared by every RegisterActivity instance and outlives each one.
     * Its fields change only when the matching validate method succeeds, so values from an earlier
     * attempt remain until they are overwritten.
     */
    private static User newUser = new User();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        mContext = this;
        rootView = (RelativeLayout) findViewById(R.id.regRoot);
        firstName = (EditText) findViewById(R.id.regFirstName);
        lastName = (EditText) findViewById(R.id.regLastName);
        email = (EditText) findViewById(R.id.regEmail);
         enterPassword = (EditText) findViewById(R.id.regPassword);
        confirmPassword = (EditText) findViewById(R.id.regPwdConfirm);
        chkTandC = (CheckBox) findViewById(R.id.chkTandC);
        // A missing extra yields null and leaves the fields empty; the password fields are never
        // prefilled.
        final User userLogin = (User) getIntent().getSerializableExtra(USER_LOGIN_KEY);
        if(userLogin != null){
            firstName.setText(userLogin.getFirstName());
            lastName.setText(userLogin.getLastName());
            email.setText(userLogin.getEmail());
        }
    }

    public void onRegister(View v){
        boolean isValidForm = validate();
        if(isValidForm)
        {
            // newUser was just filled by validate(), so this check sees the current entries; a
            // false result shows password_error.
            if(User.isValidForRegistration(newUser, confirmPassword.getText().toString())) {
                // Built again from the raw field text rather than from newUser. It is final
                // because both nested callbacks reuse it.
                final User userLogin = new User();
                userLogin.setFirstName(firstName.getText().toString());
                userLogin.setLastName(lastName.getText().toString());
                userLogin.setEmail(email.getText().toString());
                String pwd = enterPassword.getText().toString();
                pwd = Utils.generateSHA256(pwd);
                userLogin.setPassword(pwd);
                // The terms box is checked only after all field validation has passed, so an
                // unchecked box never masks a field error.
                if (chkTandC.isChecked()) {
                        WebAPI.userRegister(userLogin, new Callback<User>() {
                            @Override
                            public void success(User registeredUser) throws JSONException {
                                // registeredUser is not used; the same credentials are sent
                                // straight to login so that a stored session exists before
                                // MainActivity opens.
                                WebAPI.userLogin(userLogin, new Callback<User>() {
                                    @Override
                                    public void success(final User loggedInUser) throws JSONException {
                                        // The user is stored as the server returned it, with only
                                        // the login time added.
                                        loggedInUser.setLoggedIn(System.currentTimeMillis());
                                        PreferencesHelper.storeUserLogin(loggedInUser, UIApplication.getAppContext());
                                        // The callback may run off the main thread, so switch back to it.
                                        RegisterActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(mContext, MainActivity.class);
                                                // Start MainActivity in a new task, clearing activities above it.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                                RegisterActivity.this.finish();
                                            }
                                        });
                                    }

                                    @Override
                                    public void failure(String error, int code) {
                                        Log.e(TAG, "code: " + String.valueOf(code) + " error: " + error);
                                        showSnackbar(getResources().getString(R.string.alert_login_error_generic_message), rootView);
                                    }
                                });
                            }

                            @Override
                            public void failure(String error, int code) {
                                Log.e(TAG, "code: " + String.valueOf(code) + " error: " + error);
                                showSnackbar(getResources().getString(R.string.register_failed), rootView);
                            }
                        });
                } else {
                    chkTandC.setChecked(false);
                    // No request is sent while the terms box is unchecked.
                    showSnackbar(getResources().getString(R.string.register_tandc), rootView);
                }
            }
            else showSnackbar(getResources().getString(R.string.password_error), rootView);
        }
    }

    boolean validate(){
        // The order is first name, last name, email, then password. Because && short-circuits,
        // validation stops at the first failure, so only one message shows and the later newUser
        // fields stay unchanged.
        boolean isValid = validateFirstName(firstName, newUser)
                && validateLastName(lastName, newUser)
                && validateEmail(email, newUser)&&validatePassword(enterPassword,newUser);
        return isValid;
    }

    public boolean validateFirstName(EditText editText, User user){
        Utils genUtils = new Utils();
        Utils.StringResult stringValidationResult = genUtils.validateString(
                rootView, editText, true, R.string.enter_valid_first_name,
                0, 0, 0, 0, false, false, true
        );
        // The name is written to user only when it is valid; an invalid entry leaves the previous
        // value in place.
        if(stringValidationResult.isValid)
        {
            Log.d(RegisterActivity.class.getSimpleName(), "First name: " + stringValidationResult.string);
            user.setFirstName(stringValidationResult.string);
        }
        return stringValidationResult.isValid;
    }

    public boolean validateLastName(EditText editText, User user){
        Utils genUtils = new Utils();
        Utils.StringResult stringValidationResult = genUtils.validateString(
                rootView, editText, true, R.string.enter_valid_last_name,
                0, 0, 0, 0, false, false, true
        );
        if(stringValidationResult.isValid){
            user.setLastName(stringValidationResult.string);
        }
        return stringValidationResult.isValid;
    }

    public boolean validateEmail(EditText editText, User user){
        Utils genUtils = new Utils();
        Utils.EmailResult emailValidationResult = genUtils.validateEmail(rootView, editText, true, R.string.enter_valid_email, 0, 0, 0, 0, false, false, true);
        if(emailValidationResult.isValid){
            // Stores the validator's parsed address rather than the raw field text.
            user.setEmail(emailValidationResult.email);
        }
        return  emailValidationResult.isValid;
    }

    public boolean validatePassword(EditText editText, User user){
        Utils genUtils = new Utils();
        Utils.StringResult stringValidationResult = genUtils.validateString(
                rootView, editText,
                true, R.string.enter_valid_password,
                0, 0, 0, 0,
                false, false, true
        );
        if(stringValidationResult.isValid)
        {
            // As on the login screen, a 4-character minimum applies. A 3-character entry returns
            // false even though Utils accepted it; otherwise the SHA-256 digest goes into user.
            if(stringValidationResult.string.length()>=4) {
                user.setPassword(Utils.generateSHA256(stringValidationResult.string));
            }
            else {
                showSnackbar(getResources().getString(R.string.validate_password_error), rootView);
                editText.requestFocus();
                return false;
            }
        }
        return stringValidationResult.isValid;
    }

    /**
     * Returns to LoginActivity with NEW_TASK | CLEAR_TOP and finishes this screen.
     */
    public void onLogin(View v){
        Intent intent = new Intent(mContext,LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this.finish();
    }

    /**
     * Opens the terms page in whichever app handles ACTION_VIEW for the URI, in a new task.
     */
    public void onLnkTandC(View v){
        String tandc = "http://domain.com/app-terms-conditions/";
        Uri uriUrl = Uri.parse(tandc);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        launchBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchBrowser);
    }

    /**
     * Same as onLnkTandC, but for the privacy policy page.
     */
    public void onLnkPrivacy(View v){
        String privacy = "http://domain.com/app-privacy-policy/";
        Uri uriUrl = Uri.parse(privacy);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        launchBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchBrowser);
    }
}
