/*
 * Stand-in for the Facebook SDK's LoginManager (facebook-login), a sign-in service. There is no
 * Facebook app id and no network here: a login reports a connection failure to the registered
 * callback, as the real SDK does offline.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (callback != null) {
            callback.onError(new FacebookException("CONNECTION_FAILURE: no Facebook service on this device"));
        }
    }
}
