/*
 * Base activity that logs each lifecycle callback, shows a dialog when a subscription signal
 * arrives, and routes activity results to listeners registered on activityResults. A result that
 * comes in while isRegistered() is false is stored in four fields and replayed once from onStart,
 * so a listener can still get it later. Runnables registered on stopCallbacks run at the start of
 * onStop. Subclasses can override onDialogDismissed to react when a subscription dialog closes.
 */
package com.mibevia.beep;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.mibevia.beep.screens.core.PermissionsActivity;

public abstract class BaseActivity3 extends BaseActivity2 {

    /**
     * Listeners added here receive every result passed through dispatchActivityResult, whether it
     * arrives at once or is replayed from onStart.
     */
    public final ServiceHandle<ActivityResultListener> activityResults = ServiceLocator2.create(ActivityResultListener.class);
    public final Logger logger = Logger.create(getClass().getSimpleName());

    public BaseActivity3() {
        Analytics.INSTANCE.log("" + getClass().getSimpleName() + " constructor");
    }

    /**
     * Every Runnable registered here is run from onStop, before super.onStop.
     */
    public final ServiceHandle<Runnable> stopCallbacks = ServiceLocator2.create(Runnable.class);
    /**
     * These four fields hold a single deferred result. A second result that arrives before onStart
     * overwrites the first, so only the latest is replayed.
     */
    public boolean hasPendingResult;
    public int requestCode;
    public int resultCode;
    public Intent resultData;

    @Override
    public void registerSignals(SignalsHelper signalsHelper) {
        // Status 1 shows the pending dialog and status 2 or 3 shows the active dialog. Any other
        // value shows nothing. Either dialog calls onDialogDismissed when it closes.
        signalsHelper.register(SubscriptionChangedSignal.class, status -> {
            if (status == 1) {
                new AlertDialog.Builder(this).setTitle(R.string.subscription_is_pending).setPositiveButton(R.string.ok, null).show().setOnDismissListener(dialog -> {
                    onDialogDismissed();
                });
            } else if (status == 2 || status == 3) {
                new AlertDialog.Builder(this).setTitle(R.string.subscription_is_active).setPositiveButton(R.string.ok, null).show().setOnDismissListener(dialog -> {
                    onDialogDismissed();
                });
            }
        });
    }

    /**
     * Called each time a subscription dialog from registerSignals is dismissed.
     */
    public void onDialogDismissed() {
        // Here to be overridden.
    }

    public final void logLifeCycle(String msg, Object... args) {
        logger.log(this, "lifeCycle", msg, args);
    }

    public final ServiceHandle<ActivityResultListener> getActivityResults() {
        return activityResults;
    }

    public final void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        // Fans the result out to every listener on activityResults.
        activityResults.getDispatcher().onActivityResult(requestCode, resultCode, data);

    }

    /**
     * From API 27 the activity method is used; older versions set the window flag instead.
     */
    public final void showOverLockScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        } else {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logLifeCycle("onActivityResult");
        logger.log("onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // When isRegistered() is true the result is dispatched now. Otherwise it is stored and the
        // flag is set, so onStart can replay it.
        if (isRegistered()) {
            logger.log("signalsHelper.isRegistered");
            dispatchActivityResult(requestCode, resultCode, data);
        } else {
            logger.log("signalsHelper not registered");
            hasPendingResult = true;
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.resultData = data;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        logLifeCycle("onAttachedToWindow");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logLifeCycle("onCreate");
        ActivityLogger.log("onCreate", this);
        // Runs after super.onCreate, so the activity is already created when the permission check
        // may start another screen.
        PermissionsActivity.Companion.requestIfNeeded(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logLifeCycle("onDestroy");
    }

    @Override
    public void onNewIntent(Intent intent) {
        logLifeCycle("onNewIntent");
        super.onNewIntent(intent);
        // Without this, later getIntent() calls would still return the intent that first launched
        // the activity.
        setIntent(intent);
        ActivityLogger.log("onNewIntent", this);
    }

    @Override
    public void onPause() {
        super.onPause();
        logLifeCycle("onPause");
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        logLifeCycle("onPostCreate");
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        logLifeCycle("onRestart");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        logLifeCycle("onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        logLifeCycle("onResume");
        super.onResume();
        ActivityLogger.log("onResume", this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        logLifeCycle("onSaveInstanceState");
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onStart() {
        Analytics.INSTANCE.log("" + getClass().getSimpleName() + " onStart");
        logLifeCycle("onStart");
        Analytics.INSTANCE.log("" + getClass().getSimpleName() + " logLifeCycle");
        super.onStart();
        Analytics.INSTANCE.log("" + getClass().getSimpleName() + " super.onStart");
        // The flag is cleared before dispatching, so the stored result is replayed only once even
        // if onStart runs again.
        if (hasPendingResult) {
            hasPendingResult = false;
            dispatchActivityResult(requestCode, resultCode, resultData);
        }
        Analytics.INSTANCE.log("" + getClass().getSimpleName() + " register");
    }

    @Override
    public void onStop() {
        logLifeCycle("onStop");
        stopCallbacks.getDispatcher().run();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        logLifeCycle("onWindowFocusChanged", hasFocus);
    }

}
