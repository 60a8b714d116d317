/*
 * Chooses which startup step to show and drives the app through these steps until it opens
 * MainActivity. boot() asks SettingsModel for the start screen and sets up that step: upgrade,
 * Facebook login, Facebook image fetch, first contact sync, waiting for an upgrade, duplicate
 * merging or permission requests. Most steps mark their action done in SettingsModel when they
 * finish and call boot() again, so the next screen comes from the updated settings. Steps that end
 * in another activity or a system dialog set needsRefresh instead, and onResume then runs boot()
 * once more.
 */
package com.mibevia.beep.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.mibevia.beep.ServiceLocator;
import com.mibevia.beep.App;
import com.mibevia.beep.ActivityLogger;
import com.mibevia.beep.Analytics;
import com.mibevia.beep.loading.ContactsLoader;
import com.mibevia.beep.ContactsManager;
import com.mibevia.beep.FacebookLoginHelper;
import com.mibevia.beep.CallPermissions;
import com.mibevia.beep.R;
import com.mibevia.beep.ResourceStrings;
import com.mibevia.beep.ScreenSizeListener;
import com.mibevia.beep.screens.sync.SyncCommand;
import com.mibevia.beep.analytics.FacebookAnalytics;
import com.mibevia.beep.merges.MergeContactsActivity;
import com.mibevia.beep.ui.activity.model.SettingsModel;
import com.mibevia.beep.ResultCallback2;

public class LauncherActivity extends AppCompatActivity {

    private final SettingsModel settingsModel;
    private boolean needsRefresh;
    private boolean initialized;
    private ScreenSizeListener screenSizeListener;
    private FacebookLoginHelper facebookHelper;
    private FacebookAnalytics analytics;

    /**
     * Services are fetched here, before onCreate, so they exist for the first boot().
     */
    public LauncherActivity() {
        Analytics.INSTANCE.log("LauncherActivity constructor");
        settingsModel = ServiceLocator.get(SettingsModel.class);
        screenSizeListener = ServiceLocator.get(ScreenSizeListener.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Analytics.INSTANCE.log("LauncherActivity preCreate");
        // Passing null instead of savedInstanceState means no saved state is restored. Each
        // creation starts boot() from the settings alone.
        super.onCreate(null);
        ActivityLogger.log("onCreate", this);
        Analytics.INSTANCE.log("LauncherActivity onCreate");
        boot();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLogger.log("onResume", this);
        // The root view exists only once a layout containing it has been set. If it is absent, no
        // size is reported on this resume.
        final View view = findViewById(R.id.launcherRootView);
        if (view != null) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int h = view.getHeight();
                    int w = view.getWidth();
                    // Reports height then width, matching setScreenSize's (h, w) order, and only
                    // on the first layout pass.
                    screenSizeListener.setScreenSize(h, w);
                    // The listener removes itself after one call. removeOnGlobalLayoutListener
                    // exists from Jelly Bean onward, and older versions use
                    // removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }

        // The flag is cleared before boot() so one resume runs boot() only once. boot() or a
        // callback may set it again for the next return.
        if (needsRefresh) {
            needsRefresh = false;
            boot();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ActivityLogger.log("onNewIntent", this);
    }

    private void boot() {

        Analytics.INSTANCE.log("boot started");
        SettingsModel.Screen screen = settingsModel.getStartScreen();
        Analytics.INSTANCE.log("boot 1");

        switch (screen) {

            // Runs ContactsManager.update behind a loading screen that keeps the display on. The
            // callback marks the version as shown and then re-runs boot() to pick the next screen.
            case NEW_VERSION: {
                init();
                findViewById(R.id.continueButton).setVisibility(View.GONE);
                findViewById(R.id.contentContainer).setVisibility(View.GONE);

                setLoadingText(R.string.upgrading_please_wait, R.id.loadingTitle);

                View loadingContainer = findViewById(R.id.loadingContainer);
                loadingContainer.setKeepScreenOn(true);
                loadingContainer.setVisibility(View.VISIBLE);

                ContactsManager contactsManager = ServiceLocator.get(ContactsManager.class);
                ResultCallback2<Void> callback = new ResultCallback2<Void>() {

                    @Override
                    public void onResult(Void aVoid) {
                        getSettingsModel().markVersionShown();
                        boot();
                    }
                };

                contactsManager.update(callback, "updating Launcher");
            }
            break;

            // boot() continues from here only through the skip button, or through needsRefresh
            // after a login result.
            case FACEBOOK: {
                init();
                getAnalytics().logScreenChanged(FacebookAnalytics.Screen.FACEBOOK);

                showFacebookLogin();
            }
            break;

            case FACEBOOK_SYNC: {
                init();
                findViewById(R.id.continueButton).setVisibility(View.GONE);
                findViewById(R.id.contentContainer).setVisibility(View.GONE);

                View loadingContainer = findViewById(R.id.loadingContainer);
                loadingContainer.setKeepScreenOn(true);
                loadingContainer.setVisibility(View.VISIBLE);

                setLoadingText(R.string.fetching_facebook_images, R.id.loadingTitle);

                FacebookLoginHelper facebookLoginHelper = ServiceLocator.get(FacebookLoginHelper.class);

                // Once the images are fetched, FACEBOOK_VALIDATION is marked done and boot() runs
                // again.
                facebookLoginHelper.fetchImages(() -> {
                    getSettingsModel().markActionDone(SettingsModel.Action.FACEBOOK_VALIDATION);
                    boot();
                });
            }
            break;

            case SYNC: {
                init();
                findViewById(R.id.continueButton).setVisibility(View.GONE);
                findViewById(R.id.contentContainer).setVisibility(View.GONE);

                setLoadingText(R.string.indexing_first_time, R.id.loadingTitle);

                View loadingContainer = findViewById(R.id.loadingContainer);
                loadingContainer.setKeepScreenOn(true);
                loadingContainer.setVisibility(View.VISIBLE);

                // syncContacts returns at once and loads on its own thread, so the loading screen
                // stays up until that thread posts back.
                syncContacts();
            }
            break;

            case UPGRADING: {
                init();
                findViewById(R.id.continueButton).setVisibility(View.GONE);
                findViewById(R.id.contentContainer).setVisibility(View.GONE);

                setLoadingText(R.string.upgrading_please_wait, R.id.loadingTitle);

                View loadingContainer = findViewById(R.id.loadingContainer);
                loadingContainer.setKeepScreenOn(true);
                loadingContainer.setVisibility(View.VISIBLE);

                // Waits on SettingsModel for the upgrade to finish, then re-runs boot().
                settingsModel.whenUpgradeDone(() -> boot());
            }
            break;

            case DUPLICATES:
                // This case never calls init(). The launcher is re-run when the merge screen
                // returns; the flag is set after this launch's own onResume has run.
                startActivity(new Intent(this, MergeContactsActivity.class));
                App.getHandler().post(() -> needsRefresh = true);
                break;

            case PERMISSIONS: {
                init();
                getAnalytics().logScreenChanged(FacebookAnalytics.Screen.PERMISSIONS);

                findViewById(R.id.contentContainer).setVisibility(View.VISIBLE);
                findViewById(R.id.loadingContainer).setVisibility(View.GONE);

                findViewById(R.id.loginButton).setVisibility(View.GONE);
                findViewById(R.id.skipButton).setVisibility(View.GONE);
                findViewById(R.id.title).setVisibility(View.GONE);

                // Runtime permission requests exist only from Android M. On older versions this
                // screen shows no continue button and requests nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    View continueButton = findViewById(R.id.continueButton);
                    continueButton.setVisibility(View.VISIBLE);
                    continueButton.setOnClickListener(v -> {
                        getAnalytics().logScreenAction("continueButton");
                        // onRequestPermissionsResult checks for request code 123. Only permissions
                        // still missing are requested.
                        requestPermissions(CallPermissions.INSTANCE.missingPermissions().toArray(new String[0]), 123);
                    });

                    // Also ask right away, without waiting for a click.
                    App.getHandler().postDelayed(() -> requestPermissions(CallPermissions.INSTANCE.missingPermissions().toArray(new String[0]), 123), 1);
                }
            }
            break;

            case COMPLETE:
                // SyncCommand.syncBlocking() runs before MainActivity is opened.
                new SyncCommand().syncBlocking();
                openMainActivity();
                Analytics.INSTANCE.log("boot 3");
                // Together with FLAG_ACTIVITY_NO_ANIMATION, overridePendingTransition(0, 0)
                // suppresses the switch animation. finish() then takes the launcher off the back
                // stack.
                overridePendingTransition(0, 0);
                Analytics.INSTANCE.log("boot 4");
                finish();
                break;

        }
        Analytics.INSTANCE.log("boot complete");
    }

    private void openMainActivity() {
        Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Sets the string resource textId on the TextView with view id id. That view must exist in the
     * current layout.
     */
    private void setLoadingText(int textId, int id) {
        TextView textView = findViewById(id);
        textView.setText(textId);
    }

    private void showFacebookLogin() {

        // The title view, not the loading title, carries the Facebook prompt.
        setLoadingText(R.string.use_facebook_images, R.id.title);
        findViewById(R.id.contentContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.loadingContainer).setVisibility(View.GONE);

        View skipButton = findViewById(R.id.skipButton);
        skipButton.setVisibility(View.VISIBLE);
        // Skipping marks FACEBOOK done at once and re-runs boot() in place, with no resume needed.
        skipButton.setOnClickListener(v -> {
            getAnalytics().logScreenAction("skipButton");
            getSettingsModel().markActionDone(SettingsModel.Action.FACEBOOK);
            boot();
        });

        LoginButton loginButton = ((LoginButton) findViewById(R.id.loginButton));
        loginButton.setVisibility(View.VISIBLE);
        loginButton.setReadPermissions(facebookHelper.getReadPermissions());

        // The callback is registered on the helper's CallbackManager, which onActivityResult
        // feeds. This is how the login activity's result reaches these methods.
        LoginManager.getInstance().registerCallback(facebookHelper.getCallbackManager(),
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d("zzz", "onCancel");
                        getSettingsModel().markActionDone(SettingsModel.Action.FACEBOOK);
                        // Success only sets needsRefresh. boot() runs again on the onResume that
                        // follows the login activity's return.
                        needsRefresh = true;
                    }

                    @Override
                    public void onCancel() {
                        Log.d("zzz", "onCancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        String message = exception.getMessage();
                        String title = ResourceStrings.getString(R.string.error);
                        // A message containing CONNECTION_FAILURE gets a localized title and text
                        // and is not reported. Other errors go to Crashlytics and show their own
                        // message under a generic title.
                        if (exception != null && message != null && message.contains("CONNECTION_FAILURE")) {
                            title = ResourceStrings.getString(R.string.connection_error);
                            message = ResourceStrings.getString(R.string.make_sure_you_are_connected);
                        } else {
                            Crashlytics.logException(exception);
                        }

                        new MaterialDialog.Builder(LauncherActivity.this)
                                .title(title)
                                .content(message)
                                .show();
                    }
                });

        findViewById(R.id.continueButton).setOnClickListener(v -> {
            getAnalytics().logScreenAction("continueButton");
            // Login is started through the helper, and its result comes back through
            // onActivityResult.
            facebookHelper.login(this);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // facebookHelper is set only by init(), so results that arrive before any step has run are
        // ignored. Any forwarded result sets needsRefresh whatever its outcome, so boot()
        // re-checks the settings on resume.
        if (facebookHelper != null) {
            needsRefresh = true;
            facebookHelper.getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
    }

    private void syncContacts() {
        // The load runs on its own thread. Marking the sync as done and re-running boot() are
        // posted through App.handler rather than done on this thread.
        new Thread("ContactsLoader") {
            @Override
            public void run() {
                ContactsLoader loader = new ContactsLoader();
                // loadContacts returns before the post, so SYNCHRONIZATION is marked done only
                // after the load has finished.
                loader.loadContacts();

                App.getHandler().post(() -> {
                    getSettingsModel().markActionDone(SettingsModel.Action.SYNCHRONIZATION);
                    boot();
                });
            }
        }.start();
    }

    private SettingsModel getSettingsModel() {
        return settingsModel;
    }

    private void init() {
        // The guard inflates the layout once per instance. Later boot() calls reuse the same views
        // and the listeners already set on them.
        if (!initialized) {
            setContentView(R.layout.luncher_activity);
            initialized = true;
            facebookHelper = ServiceLocator.get(FacebookLoginHelper.class);
            // Called only so the FacebookAnalytics instance gets cached.
            getAnalytics();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a result for request 123 while CallPermissions reports the permissions granted
        // schedules another boot() on resume. Otherwise the permission screen stays.
        if (requestCode == 123 && CallPermissions.INSTANCE.isGranted()) {
            needsRefresh = true;
        }
    }

    private FacebookAnalytics getAnalytics() {
        // Fetched from ServiceLocator on first use, then reused for every later call.
        if (analytics == null) {
            analytics = ServiceLocator.get(FacebookAnalytics.class);
        }
        return analytics;
    }
}
