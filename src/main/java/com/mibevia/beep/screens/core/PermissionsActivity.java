/*
 * Hosts a ScreenManager built on this activity's fragment manager and calls updateScreen on start,
 * after permission and activity results, and when an AppRouter navigateNext signal arrives. The
 * manager's pending action finishes the activity. The companion's requestIfNeeded launches the
 * activity only while the static requested flag is false, and only when the screening role or the
 * phone permission is missing.
 */
package com.mibevia.beep.screens.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.mibevia.beep.AppRouter;
import com.mibevia.beep.BaseActivity2;
import com.mibevia.beep.CallPermissions;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import com.mibevia.beep.R;
import com.mibevia.beep.SignalsHelper;
import com.mibevia.beep.utils.SystemUtils;

import kotlin.Pair;

public final class PermissionsActivity extends BaseActivity2 {

    public static final Companion Companion = new Companion(null);
    /**
     * Static, so it lasts for the whole process and is shared by every instance; set by onCreate
     * and by requestIfNeeded.
     */
    public static boolean requested;
    public final ScreenManager screens;

    public PermissionsActivity() {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        Intrinsics.checkNotNullExpressionValue(supportFragmentManager, "getSupportFragmentManager(...)");
        // Built in the constructor, before onCreate, from this activity's support fragment
        // manager.
        this.screens = new ScreenManager(supportFragmentManager, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_root);
        // Finishing the activity is handed to the manager as its pending action.
        this.screens.setPendingAction(new Runnable() {
            @Override
            public final void run() {
                PermissionsActivity.finishActivity(PermissionsActivity.this);
            }
        });
        // Set here too, so opening this activity by any route stops requestIfNeeded from launching
        // it again.
        requested = true;
    }

    public static final void finishActivity(PermissionsActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any permission result, whatever its request code, triggers a screen update.
        this.screens.updateScreen();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any activity result, whatever its code, triggers the same update.
        this.screens.updateScreen();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.screens.updateScreen();
    }

    @Override
    public void registerSignals(SignalsHelper signalsHelper) {
        Intrinsics.checkNotNullParameter(signalsHelper, "signalsHelper");
        super.registerSignals(signalsHelper);
        // navigateNext is handled by updating this activity's screens.
        signalsHelper.register(AppRouter.class, new AppRouter() {
            @Override
            public final void navigateNext() {
                PermissionsActivity.refreshScreens(PermissionsActivity.this);
            }
        });
    }

    public static final void refreshScreens(PermissionsActivity this$0) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.screens.updateScreen();
    }

    public static final class Companion {
        public Companion() {
        }

        public final void requestIfNeeded(Activity context) {
            Intrinsics.checkNotNullParameter(context, "context");
            // The flag is checked and set before the permission check. After the first call, later
            // calls do nothing, even when both permissions were already held then.
            if (isRequested()) {
                return;
            }
            setRequested(true);
            CallPermissions permissions = CallPermissions.INSTANCE;
            // Launching is skipped only when both the screening role and the phone permission are
            // held.
            if (permissions.hasScreeningRole() && permissions.hasPhonePermission()) {
                return;
            }
            SystemUtils.INSTANCE.launchActivity(PermissionsActivity.class, new Pair[0], null);
        }

        public final boolean isRequested() {
            return PermissionsActivity.requested;
        }

        public final void setRequested(boolean value) {
            PermissionsActivity.requested = value;
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
