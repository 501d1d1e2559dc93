/*
 * Stand-in for the Facebook SDK's login button (com.facebook.login.widget.LoginButton): a Button
 * usable in a layout. A click starts the host's Facebook login screen for a result from the
 * activity it sits in (LoginManager.logIn); the result, forwarded by the activity to its
 * CallbackManager, reaches the callback given to registerCallback (see LoginManager for the
 * result extras and which callback method each result gives).
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText() == null || getText().length() == 0) {
            setText("Continue with Facebook");
        }
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always starts a login, unlike the Facebook SDK's button, which offers to log out
                // when a user is already logged in.
                LoginManager.getInstance().logIn(findActivity());
            }
        });
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }

    private Activity findActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        throw new IllegalStateException("LoginButton is not in an Activity");
    }
}
