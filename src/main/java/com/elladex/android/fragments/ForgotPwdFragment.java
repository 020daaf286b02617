package com.elladex.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elladex.android.R;

/**
 * Email form for a password reset. Its button calls LoginActivity's onResetPwd through
 * android:onClick, so the activity does all the work.
 */
public class ForgotPwdFragment extends Fragment {

    public static ForgotPwdFragment newInstance() {
        return new ForgotPwdFragment();
    }

    public ForgotPwdFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_forgot_pwd, container, false);
    }
}
