/*
 * Hosts the main screen: a two-tab pager, a toolbar with search and menu actions, and a dialer
 * panel that slides in and out. Whether the dialer is open is kept in a shared DialerModel, not in
 * the activity. onCreate builds the views in a fixed order, then applies the dialer state and
 * installs the exit shared-element callback on a later looper turn, while analytics and the Tapjoy
 * connection start on a background executor. Signals registered in registerSignals drive later
 * updates: a CallSignal re-runs updateDialerState, a DialerSignal refreshes the shown number, and
 * a SnackbarSignal shows a message. Back presses close the dialer first, then the search view, and
 * only then leave the screen.
 */
package com.mibevia.beep.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import androidx.core.app.SharedElementCallback;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mibevia.beep.ServiceLocator;
import com.mibevia.beep.App;
import com.mibevia.beep.ServiceLocator2;
import com.mibevia.beep.SignalsHelper;
import com.mibevia.beep.R;
import com.mibevia.beep.analytics.FacebookAnalytics;
import com.mibevia.beep.ToolbarStyler;
import com.mibevia.beep.Analytics;
import com.mibevia.beep.BaseActivity2;
import com.mibevia.beep.SharedElementSignal;
import com.mibevia.beep.screens.main.NewUserCommand;
import com.mibevia.beep.DialerSignal;
import com.mibevia.beep.screens.main.dialer.model.DialerModel;
import com.mibevia.beep.CallSignal;
import com.mibevia.beep.DialerFragment;
import com.mibevia.beep.SearchSignal;
import com.mibevia.beep.SnackbarSignal;
import com.mibevia.beep.MainPagerAdapter;
import com.mibevia.beep.popup.LoadingPopup;
import com.mibevia.beep.ResourceStrings;
import com.mibevia.beep.ViewAnimations;
import com.mibevia.beep.merges.MergeContactsActivity;
import com.mibevia.beep.ContactsManager;
import com.mibevia.beep.ResultCallback2;
import com.tapjoy.Tapjoy;

import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity2 {

    private TabLayout tabLayout;
    private View dialerContainer;
    private View toolbarContainer;
    private TextView phoneNumberView;
    /**
     * Stays null until getDialerModel fetches it, so read it only through that getter.
     */
    private DialerModel dialerModel;
    private View snackContainer;
    private View statusBarView;
    private SearchSignal searchDispatcher;
    private Animation.AnimationListener animationListener;
    private SearchView searchView;
    /**
     * Written by initAnalytics from either the executor thread or the tab listener; that method is
     * synchronized, so the service is fetched only once.
     */
    private FacebookAnalytics facebookAnalytics;
    /**
     * Fetched in the constructor, before onCreate, so onStart's sync and the reset menu item can
     * use it.
     */
    private ContactsManager contactsManager;

    public MainActivity() {
        Analytics.INSTANCE.log("MainActivity constructor");
        contactsManager = ServiceLocator.get(ContactsManager.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.INSTANCE.log("MainActivity onCreate");
        setContentView(R.layout.main_menu);
        Analytics.INSTANCE.log("MainActivity onCreate 1");
        phoneNumberView = (TextView) findViewById(R.id.phoneNumber);
        snackContainer = findViewById(R.id.snackContainer);

        setupStatusBar();
        setupToolbar();
        setupTabs();
        setupDialer();
        setupAddContactButton();
        setupContactUsButton();
        // The 1 ms post runs this after onCreate has returned, on a later main-looper turn, once
        // the views above and the dialer fragment transaction have been set up.
        App.getHandler().postDelayed(() -> {
            updateDialerState();
            setupSharedElementCallback();
        }, 1);

        // Runs off the main thread; initAnalytics is synchronized because the tab listener may
        // call it from the main thread at the same moment.
        App.getExecutor().execute(() -> {
            initAnalytics();
            connectTapjoy();
        });
    }

    private void setupContactUsButton() {
        ((ImageView) findViewById(R.id.contactUsButton)).setImageResource(R.drawable.help_icon_v1);
        // The false argument to input disallows empty input, so Send is enabled only once text is
        // typed; the submitted text is logged as a question, then a thank-you dialog follows.
        findViewById(R.id.contactUsButton).setOnClickListener((view1) -> new MaterialDialog.Builder(this)
                .title(R.string.help_center)
                .positiveText(R.string.send)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(ResourceStrings.getString(R.string.ask_question), null, false, (dialog, input) -> {
                    ServiceLocator.get(FacebookAnalytics.class).logQuestion(input.toString());
                    new MaterialDialog.Builder(this)
                            .content(R.string.thank_you_for_question)
                            .show();
                }).show());
    }

    /**
     * Fetches the analytics service and logs the FREQUENTS screen (the first tab) only on the
     * first call; the null check inside the lock keeps concurrent callers from doing it twice.
     */
    private synchronized void initAnalytics() {
        if (facebookAnalytics == null) {
            facebookAnalytics = ServiceLocator.get(FacebookAnalytics.class);
            facebookAnalytics.logScreenChanged(FacebookAnalytics.Screen.FREQUENTS);
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // Pauses the returning transition until supportStartPostponedEnterTransition is called,
        // giving the receiving views time to be laid out.
        supportPostponeEnterTransition();
    }

    private void setupSharedElementCallback() {
        setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                super.onMapSharedElements(names, sharedElements);
                // After the default mapping, hands the names and view map to the
                // SharedElementSignal dispatcher so registered listeners can adjust which views
                // take part in the exit transition.
                ServiceLocator2.get(SharedElementSignal.class).getDispatcher().onMapSharedElements(names, sharedElements);
            }
        });
    }

    private void connectTapjoy() {
        Tapjoy.connect(App.getContext(), "YOUR_TAPJOY_SDK_KEY");
    }

    /**
     * The menu must be inflated before the setup calls below, because each one looks up its item
     * with findItem.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.mainMenuToolbar);
        toolbar.inflateMenu(R.menu.main_menu);
        setupSearchItem(toolbar.getMenu());
        setupMergeContactsItem(toolbar.getMenu());
        setupResetContactsItem(toolbar.getMenu());
        setupChangeLanguageItem(toolbar.getMenu());

        toolbarContainer = findViewById(R.id.toolbarContainer);
        ToolbarStyler.style(toolbar);
    }

    private void setupChangeLanguageItem(Menu menu) {
        menu.findItem(R.id.changeLanguage).setOnMenuItemClickListener((item) -> {
            Intent intent = new Intent(this, LanguagesActivity.class);
            startActivity(intent);
            // This screen is finished after the language screen starts, so coming back requires a
            // new MainActivity; returning false leaves the click unconsumed.
            finish();
            return false;
        });
    }

    private void setupResetContactsItem(Menu menu) {
        menu.findItem(R.id.resetContacts).setOnMenuItemClickListener((item) -> {
            // The loading popup appears only after the user confirms, and it is closed from the
            // reset callback.
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .customView(R.layout.reset_contacts, false)
                    .positiveText("Reset")
                    .negativeText("Cancel")
                    .onPositive((dialog1, which) -> {
                        AlertDialog progressDialog = LoadingPopup.INSTANCE.show();
                        contactsManager.resetContacts(new ResultCallback2<Void>() {
                            @Override
                            public void onResult(Void response) {
                                dismissProgress(response);
                            }

                            protected void dismissProgress(Void result) {
                                progressDialog.dismiss();
                            }
                        });
                    })
                    .show();
            // The custom view is available once the dialog is built, so the caution image is set
            // right after show.
            ImageView imageSign = (ImageView) dialog.getCustomView().findViewById(R.id.imageSign);
            imageSign.setImageResource(R.drawable.caution_sign);
            return true;
        });
    }

    private void setupMergeContactsItem(Menu menu) {
        menu.findItem(R.id.mergeContacts).setOnMenuItemClickListener((item) -> {
            Intent intent = new Intent(this, MergeContactsActivity.class);
            startActivity(intent);
            return true;
        });
    }

    private void setupSearchItem(Menu menu) {
        MenuItem search = menu.findItem(R.id.searchAction);
        searchView = (SearchView) search.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submit is left to the default handling; searching happens on each text change,
                // which passes the query to the search dispatcher.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                getSearchDispatcher().search(s);
                return true;
            }
        });
        // Expanding the search view switches the pager to the first page.
        searchView.setOnSearchClickListener(view -> selectFirstTab());
    }

    private void selectFirstTab() {
        // getTabAt returns null for an index with no tab, so the check avoids a crash if no tabs
        // exist yet.
        TabLayout.Tab firstTab = tabLayout.getTabAt(0);
        if (firstTab != null) {
            firstTab.select();
        }
    }

    private void setupAddContactButton() {
        ImageView addNewContactButton = findViewById(R.id.addNewContactButton);
        addNewContactButton.setImageResource(R.drawable.plus_icon);
        // The number currently dialed, possibly empty, is passed to the new-contact command.
        addNewContactButton.setOnClickListener((view) -> new NewUserCommand()
                .setPhone(getDialerModel().getDialedNumber())
                .start());
    }

    private void setupDialer() {
        Analytics.INSTANCE.log("MainActivity dialer 1");
        dialerContainer = findViewById(R.id.dialerContainer);
        Analytics.INSTANCE.log("MainActivity dialer 2");

        ImageView dialerButton = findViewById(R.id.dialerButton);
        dialerButton.setImageResource(R.drawable.dialer_icon);
        // Only sets the model flag; the panel moves when updateDialerState runs, from a CallSignal
        // or from onResume.
        dialerButton.setOnClickListener((view) -> {
            getDialerModel().setExpendCallEnabled(true);
        });
        Analytics.INSTANCE.log("MainActivity dialer 3");
        // After recreation the fragment manager restores the tagged fragment, so a new dialer is
        // added only when none with the "dialer" tag exists.
        if (getSupportFragmentManager().findFragmentByTag("dialer") == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_from_bottom)
                    .add(R.id.dialerContainer, new DialerFragment(), "dialer")
                    .commit();
            Analytics.INSTANCE.log("MainActivity dialer 4");
        }
    }

    private void setupTabs() {
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.call_tab));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.logs_tab));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // The stock listener keeps the tab indicator in step with swipes; the anonymous wrapper
        // forwards each callback to it unchanged.
        final TabLayout.TabLayoutOnPageChangeListener pageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                pageChangeListener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
        );

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Keeps the two in step in both directions; when a swipe selects this tab,
                // setCurrentItem gets the page already shown.
                viewPager.setCurrentItem(tab.getPosition());
                // A tab can be selected before the executor's initAnalytics has run; calling it
                // here makes sure the field is set before logScreenChanged.
                if (facebookAnalytics == null) {
                    initAnalytics();
                }

                // Position 1 logs LOGS, and position 0 or any other value logs FREQUENTS; both
                // positions call onLogsTabSelected.
                switch (tab.getPosition()) {
                    case 1:
                        onLogsTabSelected();
                        facebookAnalytics.logScreenChanged(FacebookAnalytics.Screen.LOGS);
                        break;
                    case 2:
                        facebookAnalytics.logScreenChanged(FacebookAnalytics.Screen.CHAT);
                        onChatTabSelected();
                        break;
                    case 0:
                    default:
                        onLogsTabSelected();
                        facebookAnalytics.logScreenChanged(FacebookAnalytics.Screen.FREQUENTS);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void onLogsTabSelected() {
    }

    private void onChatTabSelected() {
    }

    private void setupStatusBar() {
        statusBarView = findViewById(R.id.statusBarView);
        // Sets the spacer's height to the system status-bar height, or 0 if that resource is not
        // found, so content starts below a translucent status bar.
        statusBarView.getLayoutParams().height = getStatusBarHeight();
        applyStatusBarTranslucency();
    }

    private void applyStatusBarTranslucency() {
        // On KitKat and later the status bar is made translucent and the spacer fills the space
        // under it; on older versions there is nothing to pad, so the spacer is removed from the
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            statusBarView.setVisibility(View.GONE);
        }
    }

    public int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when no such platform dimension exists, which keeps the result
        // at 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void registerSignals(SignalsHelper signalsHelper) {
        signalsHelper.register(CallSignal.class, this::updateDialerState);
        // Messages are shown anchored to snackContainer.
        signalsHelper.register(SnackbarSignal.class, message -> Snackbar.make(snackContainer, message, Snackbar.LENGTH_SHORT).show());
        signalsHelper.register(DialerSignal.class, this::updatePhoneNumber);
    }

    private void updatePhoneNumber() {
        String phoneNumber = getDialerModel().getDialedNumber();
        // TextUtils.isEmpty treats null as empty, so a missing number shows as blank text.
        phoneNumberView.setText(TextUtils.isEmpty(phoneNumber) ? "" : phoneNumber);
    }

    private void updateDialerState() {
        // Opening selects the first tab, slides the dialer in and the toolbar out, and shows the
        // number; closing reverses this and uses INVISIBLE so the number view keeps its layout
        // space.
        if (getDialerModel().getExpendCallEnabled()) {
            Analytics.INSTANCE.log("openDialer");
            selectFirstTab();
            ViewAnimations.slideIn(dialerContainer).setAnimationListener(getAnimationListener());
            ViewAnimations.slideOut(toolbarContainer);
            phoneNumberView.setVisibility(View.VISIBLE);
        } else {
            Analytics.INSTANCE.log("closeDialer");
            ViewAnimations.slideOut(dialerContainer).setAnimationListener(getAnimationListener());
            ViewAnimations.slideIn(toolbarContainer);
            phoneNumberView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Order matters: an open dialer is closed first, then an expanded search view is
        // collapsed, and only then does the activity handle back.
        if (getDialerModel().getExpendCallEnabled()) {
            getDialerModel().setExpendCallEnabled(false);
        } else if (!searchView.isIconified()) {
            searchView.setIconified(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-apply dialer state that changed while the activity was in the background
        App.getHandler().postDelayed(() -> {
            // Acts only when the model's expanded flag is set; the flag is cleared first, then the
            // number and panel are redrawn from the model.
            if (getDialerModel().getExpanded()) {
                getDialerModel().setExpanded(false);
                updatePhoneNumber();
                updateDialerState();
            }
        }, 300);
    }

    private DialerModel getDialerModel() {
        if (dialerModel == null) {
            dialerModel = ServiceLocator.get(DialerModel.class);
        }
        return dialerModel;
    }

    private SearchSignal getSearchDispatcher() {
        if (searchDispatcher == null) {
            searchDispatcher = ServiceLocator2.get(SearchSignal.class).getDispatcher();
        }
        return searchDispatcher;
    }

    /**
     * A single listener instance is created on first use and shared by both dialer slide
     * animations; every callback is empty.
     */
    private Animation.AnimationListener getAnimationListener() {
        if (animationListener == null) {
            animationListener = new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // DialerModel keeps no animation state: nothing to report.
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };
        }
        return animationListener;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Each start, including a return from another activity, starts a contact sync on the
        // executor thread.
        App.getExecutor().execute(() -> {
            contactsManager.syncContacts();
        });
    }
}
