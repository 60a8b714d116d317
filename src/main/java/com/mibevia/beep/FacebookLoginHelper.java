package com.mibevia.beep;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;

import java.util.Arrays;
import java.util.List;

/**
 * The launcher's Facebook login, meant to bring Facebook pictures to the contacts: the login's
 * permissions, the callback manager that takes its activity result, and the login itself.
 */
public class FacebookLoginHelper implements DataStore {
    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    public List<String> getReadPermissions() {
        return Arrays.asList("public_profile", "user_friends");
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    public void login(Activity activity) {
        LoginManager.getInstance().logInWithReadPermissions(activity, getReadPermissions());
    }

    /**
     * The Facebook SDK here is a stand-in with no Graph API, so there are no pictures to fetch:
     * the step completes at once, on the main thread.
     */
    public void fetchImages(Runnable onDone) {
        App.getHandler().post(onDone);
    }
}
