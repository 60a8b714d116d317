/*
 * Hosts the main screen: a tabbed list of users in a ViewPager2 with a TabLayout, plus a dialer
 * keypad that can replace the tabs. Services come lazily from ServiceLocator, and the shared
 * DialerModel holds the dialed number and the expendCallEnabled flag, which decides whether
 * updateDialerVisibility shows the keypad or the tabs. onViewCreated wires the tabs, dialer and
 * buttons, then starts work on App.executor. onStart queues intent handling and a user refresh.
 * Signals registered in onRegister route to dialer, phone-activity and badge updates.
 */
package com.mibevia.beep.screens.main

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import com.mibevia.beep.Analytics
import com.mibevia.beep.App
import com.mibevia.beep.BaseActivity2
import com.mibevia.beep.BaseFragment2
import com.mibevia.beep.CallPermissions
import com.mibevia.beep.CallSignal
import com.mibevia.beep.ClickBinder
import com.mibevia.beep.DialerSignal
import com.mibevia.beep.DisplayUtils
import com.mibevia.beep.LaunchListener
import com.mibevia.beep.Logger
import com.mibevia.beep.MainScreenBinding
import com.mibevia.beep.NotificationsCountSignal
import com.mibevia.beep.NotificationsService
import com.mibevia.beep.R
import com.mibevia.beep.ResourceStrings
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.ViewUtils
import com.mibevia.beep.call.signals.PhoneActivityLauncherCommand
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.remote_config.AppSettings
import com.mibevia.beep.screens.main.dialer.model.DialerModel
import com.mibevia.beep.screens.main.dialer.view.KeyboardViewController
import com.mibevia.beep.screens.main.users.UsersTabsAdapter
import com.mibevia.beep.ui.activity.model.MyReviewManager
import com.mibevia.beep.vip.SubscriptionsService
import com.google.android.material.tabs.TabLayout

class MainScreen : BaseFragment2() {
    /**
     * Each service is looked up only on first access, and several are first reached from
     * App.executor threads rather than the main thread.
     */
    private val usersDB: UsersDB by lazy { ServiceLocator.get(UsersDB::class.java) }
    private val appSettings: AppSettings by lazy { ServiceLocator.get(AppSettings::class.java) }
    private val dialerModel: DialerModel by lazy { ServiceLocator.get(DialerModel::class.java) }
    private val notificationsService: NotificationsService by lazy {
        ServiceLocator.get(
            NotificationsService::class.java
        )
    }
    /**
     * The binding is created once per fragment instance, and onCreateView returns its root, so
     * every view lookup goes through this one inflation.
     */
    private val binding: MainScreenBinding by lazy { MainScreenBinding.inflate(layoutInflater) }
    private val subscriptionsService: SubscriptionsService by lazy {
        ServiceLocator.get(
            SubscriptionsService::class.java
        )
    }
    /**
     * The adapter casts the host activity to BaseActivity2, and requireActivity throws if the
     * fragment is detached, so this must first be read while attached, as initTabs does.
     */
    private val tabsAdapter by lazy { UsersTabsAdapter(requireActivity() as BaseActivity2, this) }
    private val logger: Logger by lazy { Logger.create("mainLog") }

    /**
     * Each step is followed by an Analytics breadcrumb, so logs show how far setup got. Billing
     * and usage stats run on App.executor, off the main thread.
     */
    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTabs()
        Analytics.log("MainActivity onCreate tabs")
        initDialer()
        Analytics.log("MainActivity onCreate dialer")
        initNewContactButton()
        Analytics.log("MainActivity onCreate newContactButton")
        initShareButton()
        Analytics.log("MainActivity onCreate shareButton")
        App.executor.execute { startBackgroundWork() }
    }

    override fun onStart() {
        super.onStart()
        Analytics.log("MainActivity onResume")
        super.onResume()
        Analytics.log("MainActivity super.onResume")
        // Intent handling touches views, so it runs on the main handler, 300 ms after start.
        App.handler.postDelayed({ handleIntentRequested() }, 300)
        App.executor.execute { refreshUsers() }
        Analytics.log("MainActivity resumed")
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, but only logs once, after the app has become the default dialer.
        App.executor.execute { requestDefaultDialer() }
    }

    /**
     * Registers the signal listeners of this screen
     *
     * @param signalsHelper - the signals service
     */
    override fun onRegister(signalsHelper: SignalsHelper) {
        // CallSignal updates both the number and the keypad visibility, while DialerSignal only
        // updates the number.
        signalsHelper.register(CallSignal::class.java, CallSignal { handleShowDialerSignal() })
        signalsHelper.register(DialerSignal::class.java, DialerSignal { handlePhoneNumberSignal() })
        signalsHelper.register(LaunchListener::class.java, LaunchListener { launchPhoneActivity() })
        signalsHelper.register(
            NotificationsCountSignal::class.java,
            NotificationsCountSignal { updateMissedCallBadge() })
    }

    /**
     * Provides the root view of the screen binding
     *
     * @return the created view
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        Analytics.log("MainActivity onCreateView")
        val view: ConstraintLayout = binding.root
        Analytics.log("MainActivity onCreateView 1")
        return view
    }

    private fun startBackgroundWork() {
        reportUsageStats()
        subscriptionsService.createBillingClient()
    }

    /**
     * Reports once whether the app is the default dialer and the number of contacts and call logs.
     */
    private fun reportUsageStats() {
        // The flag is set only inside the callback, so if getCounts never delivers a result, the
        // stats are tried again the next time the view is created.
        if (appSettings.firstLaunchLogged.value) {
            return
        }

        usersDB.getCounts(object : ResultCallback2<UsersDB.TableCounts>() {
            override fun onResult(responseData: UsersDB.TableCounts) {
                // The flag records whether the app is the default dialer when the counts arrive,
                // not when the screen opened.
                Analytics.log("permissions") {
                    it.setFlag(
                        CallPermissions.isDefaultDialer()
                    )
                }
                Analytics.log("count_contacts") { it.setCount(responseData.contactCount) }
                Analytics.log("count_logs") { it.setCount(responseData.callCount) }
                appSettings.firstLaunchLogged.value = true
            }
        })
    }

    private fun initShareButton() {
        binding.addContactBar.shareButton.setImageResource(R.drawable.share_icon)
        ClickBinder.bind(binding.addContactBar.shareButton, "shareButton") {
            // Shares the store listing URL built from the package name, in a chooser titled with
            // the app name.
            val sendIntent = Intent()
            sendIntent.setAction(Intent.ACTION_SEND)
            sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=" + App.context.packageName
            )
            sendIntent.setType("text/plain")

            val shareIntent =
                Intent.createChooser(sendIntent, ResourceStrings.getString(R.string.app_name), null)
            startActivity(shareIntent)
        }
    }

    private fun initNewContactButton() {
        binding.addContactBar.addNewContactButton.setImageResource(R.drawable.add_new_user)
        ClickBinder.bind(binding.addContactBar.addNewContactButton, "addNewContactButton") {
            // The new contact is prefilled with whatever number is in the dialer.
            NewUserCommand()
                .setPhone(dialerModel.dialedNumber)
                .start()
        }
    }

    private fun initTabs() {
        logger.log("initTabs")
        binding.tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        binding.viewPager.adapter = tabsAdapter
        // Pages within two positions of the current page stay alive; for example, on page 0, pages
        // 1 and 2 are kept.
        binding.viewPager.offscreenPageLimit = 2
        val tabLayoutListener = TabLayout.TabLayoutOnPageChangeListener(binding.tabLayout)
        // TabLayoutOnPageChangeListener is written for the older ViewPager, so the wrapper
        // forwards ViewPager2 callbacks to it and the tab indicator follows swipes.
        binding.viewPager.registerOnPageChangeCallback(TabLayoutPageChangeListener(tabLayoutListener))

        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A tab selected by a swipe already matches currentItem and skips this block, so
                // only a tap on a different tab moves the pager, refreshes it and logs. A null tab
                // skips the move but still refreshes and logs "call".
                if (tab == null || binding.viewPager.currentItem != tab.position) {
                    logger.log("onTabSelected")
                    if (tab != null) {
                        binding.viewPager.currentItem = tab.position
                    }
                    refreshCurrentTab()
                    // Positions 1 to 3 map to logs, notifications and settings; position 0 or null
                    // logs "call".
                    when (tab?.position) {
                        1 -> Analytics.log("tab") { it.setValue("logs") }
                        2 -> Analytics.log("tab") { it.setValue("notifications") }
                        3 -> Analytics.log("tab") { it.setValue("settings") }
                        else -> Analytics.log("tab") { it.setValue("call") }
                    }
                }
            }
        })
    }

    private fun initDialer() {
        Analytics.log("MainActivity dialer 1")
        // The click only writes the model flag here.
        ClickBinder.bind(binding.dialerButton, "dialerButton") { this.dialerModel.expendCallEnabled = true }
        // DialerModel outlives this screen, so a recreated screen shows the dialer it kept open.
        if (dialerModel.expendCallEnabled) handleShowDialerSignal()
        Analytics.log("MainActivity dialer 3")

        // When the parent fragment manager already holds a fragment tagged "dialer", setup returns
        // before the last breadcrumb.
        if (parentFragmentManager.findFragmentByTag("dialer") != null) {
            return
        }

        Analytics.log("MainActivity dialer 4")
    }

    private fun updateMissedCallBadge() {
        // Tab index 2 is the one logged as notifications; if there are fewer than three tabs, the
        // badge is left alone.
        val tab = binding.tabLayout.getTabAt(2) ?: return

        // A zero count removes the badge instead of showing 0; a count of 3 shows a visible badge
        // reading 3.
        if (notificationsService.getMissedCount() == 0) {
            tab.removeBadge();
            return;
        }
        val badge = tab.orCreateBadge
        badge.setVisible(true)
        badge.number = notificationsService.getMissedCount()
    }

    private fun launchPhoneActivity() {
        ServiceLocator.get(PhoneActivityLauncherCommand::class.java).launchPhoneActivity()
    }

    private fun handleShowDialerSignal() {
        // DialerModel outlives this screen, so the field takes its number as the dialer shows.
        updatePhoneNumber()
        updateDialerVisibility()
    }

    private fun handlePhoneNumberSignal() {
        updatePhoneNumber()
    }

    private fun requestDefaultDialer() {
        // permissionLogged is set only after the default-dialer check passes, so each resume
        // checks again until it does.
        if (appSettings.permissionLogged.value) {
            return
        }

        // Lets wait till the user will set us as the default dialer
        if (!CallPermissions.isDefaultDialer()) {
            return
        }

        Analytics.log("default_dialer") { it.setValue(CallPermissions.defaultDialerName()) }
        appSettings.permissionLogged.value = true
    }

    private fun handleIntentRequested() {
        // expanded is cleared before the views update, so each request is handled only once, then
        // the number and keypad visibility are synced.
        if (!dialerModel.expanded) {
            return
        }

        Analytics.log("MainActivity intentRequested")
        dialerModel.expanded = false
        updatePhoneNumber()
        Analytics.log("MainActivity updatePhoneNumber")
        updateDialerVisibility()
    }

    private fun refreshUsers() {
        // This runs on App.executor, so the tab refresh is posted to the main thread. It is queued
        // before refreshScores runs and does not wait for the new scores.
        App.handler.post { postRefreshCurrentTab() }
        usersDB.refreshScores()
        // Counted after the sync on the database's queue, so the missed-calls badge shows at start.
        notificationsService.refresh()
    }

    private fun postRefreshCurrentTab() {
        refreshCurrentTab()
    }


    /**
     * Built on first use by updatePhoneNumber or updateDialerVisibility, and bound to the bottom
     * menu of the same binding.
     */
    private val keyboardViewController: KeyboardViewController by lazy {
        KeyboardViewController().also { keyboardViewController ->
            keyboardViewController.bindViews(binding.root.context, binding.bottomMenu)
        }
    }

    /**
     * Closes the dialer or returns to the main tab, otherwise lets the review manager
     * handle the back press before calling the super
     */
    override fun onBackPressed() {
        // Clearing the flag is the only step here; the keypad views change only when
        // updateDialerVisibility runs.
        if (dialerModel.expendCallEnabled) {
            dialerModel.expendCallEnabled = false
        } else if (binding.viewPager.currentItem != 0) {
            moveToMainTab()
        } else {
            ServiceLocator.get(MyReviewManager::class.java)
                .requestReview({ callSuperOnBackPressed() }, requireActivity())
        }
    }

    /**
     * Wraps the super call so the review manager can run it as a callback once its review flow
     * finishes.
     */
    private fun callSuperOnBackPressed() {
        super.onBackPressed()
    }

    private fun moveToMainTab() {
        // The guard skips the log and the page change when the first page is already showing.
        if (binding.viewPager.currentItem != 0) {
            logger.log("moveToMainTab")
            binding.viewPager.setCurrentItem(0)
        }
    }

    private fun refreshCurrentTab() {
        // Reads the TabLayout's selection rather than the pager's current item; the two agree once
        // the wrapper has forwarded onPageSelected.
        tabsAdapter.fragmentAt(binding.tabLayout.selectedTabPosition).refresh()
    }

    private fun updateDialerVisibility() {
        Analytics.log("MainActivity onCreate showDialer")
        // When shown, the keypad forces page 0, shows the contact bar, sets the number view to 66
        // dp and hides the tabs and content. When hidden, those steps are reversed, with the
        // number view hidden.
        val showDialer = dialerModel.expendCallEnabled
        Analytics.log("show_dialer") { it.setFlag(showDialer) }

        if (showDialer) {
            moveToMainTab()
            ViewUtils.show(binding.addContactBar.contactLayout)
            ViewUtils.setHeight(
                keyboardViewController.phoneNumberView, DisplayUtils.dpToPx(66f).toInt()
            )

            ViewUtils.hide(binding.tabLayout)
            ViewUtils.hide(binding.contentView)
        } else {
            ViewUtils.hide(binding.addContactBar.contactLayout)
            ViewUtils.hide(keyboardViewController.phoneNumberView)
            ViewUtils.show(binding.tabLayout)
            ViewUtils.show(binding.contentView)
        }
        Analytics.log("MainActivity onCreate showDialer finished")
    }

    private fun updatePhoneNumber() {
        var phone = dialerModel.dialedNumber
        // Both a null and an empty number end up as "", so the keypad never receives null.
        if (TextUtils.isEmpty(phone)) {
            phone = ""
        }

        keyboardViewController.setPhoneNumber(phone.orEmpty())
    }

    override fun debugName(): String {
        return "mainScreen"
    }

    /**
     * Forwards all three ViewPager2 callbacks unchanged to the TabLayout listener.
     */
    private class TabLayoutPageChangeListener(val tabLayoutListener: TabLayout.TabLayoutOnPageChangeListener) :
        ViewPager2.OnPageChangeCallback() {
        override fun onPageScrollStateChanged(state: Int) {
            tabLayoutListener.onPageScrollStateChanged(state)
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            tabLayoutListener.onPageScrolled(position, positionOffset, positionOffsetPixels)
        }

        override fun onPageSelected(position: Int) {
            tabLayoutListener.onPageSelected(position)
        }
    }
}
