/*
 * Stand-in for the Facebook SDK's LoginManager (com.facebook.login.LoginManager). Facebook login is
 * not rebuilt here: logIn starts the host's Facebook login screen for a result (action
 * ACTION_LOGIN, request code REQUEST_CODE_LOGIN), and the host (on this machine: a test) answers
 * through the activity's onActivityResult, which the app forwards to its CallbackManager. The
 * login callback registered for that CallbackManager then gets:
 *   onSuccess(LoginResult) - result code RESULT_OK and a data Intent carrying EXTRA_ACCESS_TOKEN;
 *   onCancel()             - result code RESULT_CANCELED without EXTRA_ERROR;
 *   onError(FacebookException) - a data Intent carrying EXTRA_ERROR (the message), RESULT_OK
 *                             without a token, or any other result code.
 * There is no session to end here: logOut() does nothing.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

public class LoginManager {
    /** Request code the login screen is started with (fits the 16 bits FragmentActivity allows). */
    public static final int REQUEST_CODE_LOGIN = 0xface;
    /** Action of the login intent. */
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    /** String extra of the result Intent: the access token of a successful login. */
    public static final String EXTRA_ACCESS_TOKEN = "com.facebook.login.extra.ACCESS_TOKEN";
    /** String extra of the result Intent: the error message of a failed login. */
    public static final String EXTRA_ERROR = "com.facebook.login.extra.ERROR";

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Does nothing in this stub, unlike the Facebook SDK, whose logOut clears the current access
     * token and profile.
     */
    public void logOut() {
    }

    /** Login results that reach callbackManager go to callback. */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE_LOGIN,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        deliver(resultCode, data, callback);
                        return true;
                    }
                });
    }

    /** Starts the host's Facebook login screen for a result. */
    public void logIn(Activity activity) {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException("Facebook login started before FacebookSdk.sdkInitialize");
        }
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE_LOGIN);
    }

    private void deliver(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (callback == null) {
            return;
        }
        String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK) {
            String token = data != null ? data.getStringExtra(EXTRA_ACCESS_TOKEN) : null;
            if (token == null || token.isEmpty()) {
                callback.onError(new FacebookException("The login result carries no access token"));
                return;
            }
            callback.onSuccess(new LoginResult(new AccessToken(token)));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            callback.onError(new FacebookException("Unexpected login result code " + resultCode));
        }
    }
}
