/*
 * Runs the main contact screen: a searchable list of users with a strip of section labels that can
 * be dragged to jump through the list. The binding is inflated once and kept, so onCreateView
 * returns the same root each time and onViewCreated rewires the menu, recycler and strip on it.
 * onStart reloads the list, or filters it by the dialed number while the dialer is expanded, and
 * then scrolls to sharedPosition after the next layout. Signals keep the list, the search query
 * and the toolbar in step with user, dialer and call changes.
 */
package com.mibevia.beep.screens.main.users

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mibevia.beep.AnimationHelper
import com.mibevia.beep.BaseFragment
import com.mibevia.beep.CallSignal
import com.mibevia.beep.DialerSignal
import com.mibevia.beep.Logger
import com.mibevia.beep.MainFragmentBinding
import com.mibevia.beep.PhoneStateListener
import com.mibevia.beep.PhoneStateSignal
import com.mibevia.beep.R
import com.mibevia.beep.ResultListener
import com.mibevia.beep.ResultSignal
import com.mibevia.beep.SearchListener
import com.mibevia.beep.SearchModel
import com.mibevia.beep.SearchSignal
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.SettingsListener
import com.mibevia.beep.SettingsSignal
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.UsersModel
import com.mibevia.beep.UsersUpdatedSignal
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.screens.main.dialer.model.DialerModel
import com.mibevia.beep.users.main.UsersAdapter
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class MainFragment : BaseFragment() {

    private val dialerModel by lazy { ServiceLocator.get(DialerModel::class.java) }
    private val searchModel by lazy { ServiceLocator.get(SearchModel::class.java) }
    private val usersModel by lazy { ServiceLocator.get(UsersModel::class.java) }

    private val usersAdapter = UsersAdapter()
    /**
     * Per-instance number from the shared counter, 1 for the first fragment, written to the log in
     * onCreateView.
     */
    private val fragmentId = instanceCounter.incrementAndGet()
    private val logger = Logger.create("mainFragment")
    val binding: MainFragmentBinding by lazy { MainFragmentBinding.inflate(layoutInflater) }
    /**
     * UsersModel version recorded by refreshUsers or refreshIfVersionChanged.
     */
    private var lastUsersVersion: Int = 0

    // Dragging over the sections strip jumps the list to the touched section
    @SuppressLint("ClickableViewAccessibility")
    fun setupTouchScroll() {
        // The atomics and the one-slot array are mutable holders the touch lambda can capture.
        // down limits moves to gestures that began with ACTION_DOWN, and lastPosition starts at -1
        // so the first move always updates.
        val down = AtomicBoolean(false)
        val lastPosition = AtomicInteger(-1)
        // Holds the sections last drawn; starting as null makes the first contentEquals check
        // fail, so the strip is drawn on the first move.
        val sections = arrayOf<Array<UsersDB.ContactIndexEntry>?>(null)

        val hideCallBack = Runnable { binding.sectionOverlay.visibility = View.GONE }

        // The adapter's refresh listener redraws the strip from its current sections.
        usersAdapter.setRefreshListener(Runnable {
            showSections(usersAdapter.getSections())
        })

        binding.sectionsView.setOnTouchListener { v, event: MotionEvent? ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> down.set(true)
                MotionEvent.ACTION_MOVE -> if (down.get()) {
                    // Compared by content, so an equal but new array does not redraw the strip.
                    if (!usersAdapter.getSections().contentEquals(sections[0])) {
                        sections[0] = usersAdapter.getSections()
                        showSections(sections[0] ?: arrayOf())
                    }
                    // With no sections the event is left unconsumed and nothing scrolls.
                    if (sections[0]?.isEmpty() == true) {
                        return@setOnTouchListener false
                    }
                    // Touch y is clamped to the strip and turned into a section index. With height
                    // 1000, y 730 and 5 sections, 0.73 × 5 = 3.65 rounds to section 4; a y of -20
                    // clamps to 0 and gives section 0.
                    val percentY = Math.min(Math.max(0f, event.y), v.height.toFloat()) / v.height
                    val position = Math.round(percentY * (sections[0]?.size ?: -1)).coerceAtMost(sections[0]?.lastIndex ?: -1)
                    // Staying within the same section consumes the move without redoing the
                    // overlay or the scroll.
                    if (position == lastPosition.get()) {
                        return@setOnTouchListener true
                    }
                    binding.sectionOverlay.apply {
                        // Rounding gives the section count at the bottom edge, so position is
                        // kept to the last section.
                        text = sections[0]?.getOrNull(position).toString()
                        visibility = View.VISIBLE
                        // Reposting the hide on each change keeps the overlay up until 500 ms
                        // after the last section change.
                        removeCallbacks(hideCallBack)
                        postDelayed(hideCallBack, 500)
                    }
                    lastPosition.set(position)
                    // The section index is mapped to an adapter position and the list jumps there.
                    val positionForSection = usersAdapter.getPositionForSection(position)
                    binding.recycler.scrollToPosition(positionForSection)
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_OUTSIDE -> down.set(false)
            }
            // Every event reaching here is consumed, so the strip keeps receiving the whole
            // gesture.
            true
        }
    }

    fun setupRecycler() {
        val layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        // stackFromEnd lays items out from the bottom, so a short list sits against the lower
        // edge.
        layoutManager.stackFromEnd = true
        binding.recycler.layoutManager = layoutManager
        binding.recycler.adapter = usersAdapter
    }

    fun setupSearch() {
        // The cast needs searchAction's action view to be a SearchView.
        val searchView = binding.toolbar.menu.findItem(R.id.searchAction).actionView as SearchView
        // Tapping anywhere on the toolbar opens the search field.
        binding.toolbar.setOnClickListener { view ->
            searchView.isIconified = false
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Submitting applies the same query the change callback already set.
                usersAdapter.setSearchQuery(query)
                return true
            }

            // The list follows the box as it changes; an emptied box shows every contact again.
            override fun onQueryTextChange(newText: String?): Boolean {
                usersAdapter.setSearchQuery(newText)
                return true
            }
        })
    }

    fun showSearchMenu(animate: Boolean) {
        // setupSearch needs this menu inflated first to find searchAction. The binding outlives a
        // destroyed view, so the menu of the earlier view is cleared first.
        binding.toolbar.menu.clear()
        binding.toolbar.inflateMenu(R.menu.search_menu)
        setupSearch()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        logger.log("onCreateView", fragmentId)
        return binding.root
    }

    override fun onRegister(signalsHelper: SignalsHelper) {
        signalsHelper.apply {
            register(SettingsSignal::class.java, SettingsListener(this@MainFragment))
            register(UsersUpdatedSignal::class.java, UsersUpdatedSignal {
                usersAdapter.reload()
            })
            register(SearchSignal::class.java, SearchListener(this@MainFragment))
            register(DialerSignal::class.java, DialerSignal {
                // The dialed number becomes the list's search query.
                usersAdapter.setSearchQuery(dialerModel.dialedNumber)
            })
            register(CallSignal::class.java, CallSignal {
                // The toolbar shows while the dialer is closed.
                setFabVisible(!dialerModel.expendCallEnabled)
            })
            register(PhoneStateSignal::class.java, PhoneStateListener(this@MainFragment))
            register(ResultSignal::class.java, ResultListener(this@MainFragment))
        }
    }

    override fun onStart() {
        super.onStart()
        // refreshUsers records the current version, so refreshIfVersionChanged reloads again only
        // if the version moved between the two calls.
        refreshUsers()
        refreshIfVersionChanged()
        scrollToSavedPosition()
    }

    fun scrollToSavedPosition() {
        // The listener removes itself on its first layout change, so each onStart scrolls at most
        // once.
        binding.recycler.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            private fun scrollTo(layoutManager: RecyclerView.LayoutManager) {
                layoutManager.scrollToPosition(sharedPosition)
            }

            override fun onLayoutChange(
                view: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                binding.recycler.removeOnLayoutChangeListener(this)
                val layoutManager = binding.recycler.layoutManager ?: return
                val viewAtPosition = layoutManager.findViewByPosition(sharedPosition)
                // Scrolls when the saved row has no laid-out view or when
                // isViewPartiallyVisible(view, false, true) holds for it; posting runs the scroll
                // after the current layout pass.
                if (viewAtPosition == null || layoutManager.isViewPartiallyVisible(viewAtPosition, false, true)) {
                    binding.recycler.post { scrollTo(layoutManager) }
                }
            }
        })
    }

    fun setFabVisible(visible: Boolean) {
        if (visible) {
            AnimationHelper.show(binding.toolbar)
        } else {
            AnimationHelper.hide(binding.toolbar)
        }
    }

    fun refreshIfVersionChanged() {
        if (usersModel.getVersion() != lastUsersVersion) {
            usersAdapter.reload()
            lastUsersVersion = usersModel.getVersion()
        }
    }

    fun refreshUsers() {
        // While the dialer is expanded, the list is filtered by the dialed number rather than
        // fully reloaded.
        if (dialerModel.expendCallEnabled) {
            usersAdapter.setSearchQuery(dialerModel.dialedNumber)
        } else {
            usersAdapter.reload()
        }
        lastUsersVersion = usersModel.getVersion()
    }

    fun showSections(sections: Array<UsersDB.ContactIndexEntry>) {
        if (sections.isEmpty()) {
            binding.sectionsView.visibility = View.GONE
        } else {
            // Each entry's string form goes on its own line of the strip.
            val sectionsString = sections.joinToString("\n")
            binding.sectionsView.text = sectionsString
            // The grow-in animation runs only when the strip turns visible, not on updates while
            // it is shown.
            if (binding.sectionsView.visibility != View.VISIBLE) {
                binding.sectionsView.visibility = View.VISIBLE
                binding.sectionsView.scaleY = 0f
                binding.sectionsView.animate().scaleY(1f).start()
            }
        }
    }

    override fun debugName(): String {
        return "mainFragment"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs for every new view; because the binding is kept, this re-inflates the menu and sets
        // the listeners again on the same widgets.
        showSearchMenu(false)
        setupRecycler()
        setupTouchScroll()
    }

    companion object {
        private val instanceCounter = AtomicInteger()
        /**
         * One value for all MainFragment instances; scrollToSavedPosition scrolls to it.
         */
        var sharedPosition = 0
    }
}
