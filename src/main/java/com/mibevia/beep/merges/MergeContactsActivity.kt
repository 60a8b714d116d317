/*
 * Screen that finds duplicate contacts using three match toggles and merges the ones the user
 * selects. Every toggle change calls refreshDuplicates, which asks UsersDB for duplicates matching
 * the current flags and shows them on the main thread through a new DuplicatesAdapter. A counter
 * tags each fetch so that only the newest result updates the list, and isFetching blocks the
 * continue button until that result arrives. Continue passes the selected entries to
 * mergeDuplicatesAsync and closes the screen when the merge answers; skip closes it directly.
 */
package com.mibevia.beep.merges

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mibevia.beep.Analytics
import com.mibevia.beep.BaseActivity3
import com.mibevia.beep.BlockResult
import com.mibevia.beep.ClickBinder
import com.mibevia.beep.DuplicateContact
import com.mibevia.beep.DuplicatesAdapter
import com.mibevia.beep.OptionToggle
import com.mibevia.beep.R
import com.mibevia.beep.ResourceStrings
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.ViewUtils
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.popup.LoadingPopup
import com.google.android.material.snackbar.Snackbar

class MergeContactsActivity : BaseActivity3() {

    private val usersDB by lazy { ServiceLocator.get(UsersDB::class.java) }
    private var recyclerView: RecyclerView? = null
    private var loadingTitle: TextView? = null
    private lateinit var rootView: View
    /**
     * The three match flags are set from the toggles before any fetch is made and are passed to
     * cleanupBlocked on every refresh.
     */
    private var matchByNotes = false
    private var matchByImage = false
    private var matchByPhoneEmailName = false
    private var duplicates: ArrayList<DuplicateContact> = ArrayList()
    private var isFetching = false
    /**
     * Grows by one per refresh; the value captured by a fetch is compared with it when that
     * fetch's answer arrives.
     */
    private var fetchCount = 0
    private var loadingDialog: AlertDialog? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merge_contacts)
        loadingTitle = findViewById(R.id.loadingTitle)
        // rootView must be set before initRecyclerView, because its first refresh anchors a
        // Snackbar on it.
        rootView = findViewById(R.id.container)

        initToolbar()
        initMergeButton()
        // The match options are read before initRecyclerView, so the first fetch already uses the
        // toggles' initial states.
        initMatchOptions()
        initRecyclerView()
        ViewUtils.setLayoutDirection(findViewById(R.id.horizontalScrollView), 0)
        initSkipButton()

    }

    override fun registerSignals(signalsHelper: SignalsHelper) {
        super.registerSignals(signalsHelper)
    }

    private fun initRecyclerView() {
        val recyclerView = findViewById<RecyclerView>(R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(this)
        this.recyclerView = recyclerView
        refreshDuplicates()
    }

    private fun initMergeButton() {
        ClickBinder.bind(findViewById(R.id.continueButton), "continueButton") {
            // While a fetch runs, merging is refused and a dialog is shown instead. The latest
            // fetch's result in refreshDuplicates dismisses that dialog.
            if (isFetching) {
                loadingDialog = AlertDialog.Builder(this)
                        .setTitle(R.string.fetching)
                        .setMessage(R.string.we_are_not_done_yet_fetching_contacts)
                        .show()
                return@bind
            }
            Analytics.log("merge_contacts") { it.setAction("continue") }
            val dialog = LoadingPopup.show()

            // Walking from the end lets removeAt drop null or unselected entries without shifting
            // indices still to be visited; working on a copy leaves the duplicates list held by
            // the adapter untouched.
            var copy = ArrayList(duplicates)
            for (i in copy.size - 1 downTo 0) {
                val duplicateContact = copy[i]
                if (duplicateContact == null || !duplicateContact.isSelected()) {
                    copy.removeAt(i)
                }
            }

            // Only selected duplicates are passed on. The screen closes once the merge calls back,
            // whatever the result. Answers come on the database thread; the screen is changed on the main one.
            usersDB.mergeDuplicatesAsync(copy, object : ResultCallback2<BlockResult>() {
                override fun onResult(result: BlockResult?) = runOnUiThread {
                    dialog?.dismiss()
                    finish()
                }
            })
        }
    }

    private fun initMatchOptions() {
        bindCheckBox(R.id.byImage) { _, flag ->
            matchByImage = flag
        }
        bindCheckBox(R.id.byNotes) { _, flag ->
            matchByNotes = flag
        }

        bindCheckBox(R.id.byPhoneEmailName) { _, flag ->
            matchByPhoneEmailName = flag
        }

    }

    private fun bindCheckBox(id: Int, onCheck: CompoundButton.OnCheckedChangeListener?) {
        val checkBox = findViewById<OptionToggle>(id)
        // The change listener updates the flag and then refetches; the direct call below only
        // syncs the flag with the toggle's current state and does not fetch.
        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            onCheck?.onCheckedChanged(buttonView, isChecked)
            refreshDuplicates()
        }
        onCheck?.onCheckedChanged(checkBox, checkBox.isChecked)
    }

    private fun initSkipButton() {
        ClickBinder.bind(findViewById(R.id.skipButton), "skipButton") {
            finish()
        }
    }

    private fun initToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.userToolbar)

        if (resources.getBoolean(R.bool.is_right_to_left)) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_forward_black_24dp)
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        }

        toolbar.setNavigationOnClickListener { onBackPressed() }
    }


    private fun refreshDuplicates() {
        // isFetching keeps the merge button blocked until the latest fetch's onResult clears it.
        isFetching = true
        // Example: two quick toggles start fetches 1 and 2; when fetch 1 answers, 1 != 2, so its
        // result is dropped and isFetching stays true until fetch 2 answers.
        val fetch = ++fetchCount
        // The indefinite Snackbar stays up until this fetch's own result dismisses it.
        val snackbar = Snackbar.make(rootView, R.string.fetching_duplicates, Snackbar.LENGTH_INDEFINITE)
        snackbar.show()
        usersDB.cleanupBlocked(
                matchByImage,
                matchByNotes,
                matchByPhoneEmailName,
                object : ResultCallback2<ArrayList<DuplicateContact>>() {
                    @SuppressLint("SetTextI18n")
                    override fun onResult(responseData: ArrayList<DuplicateContact>) = runOnUiThread {
                        // An earlier fetch's answer is dropped: its options are no longer the toggles' own.
                        if (fetch != fetchCount) return@runOnUiThread
                        isFetching = false
                        loadingDialog?.dismiss()
                        duplicates = responseData
                        // A new adapter is built for each result instead of updating the old one,
                        // so the list fully reflects the latest options.
                        val adapter = DuplicatesAdapter()
                        adapter.setItems(duplicates)
                        // With 3 results the title is the found string, then 3, a space and the
                        // duplicates string; no space is added after the found string.
                        loadingTitle?.text = ResourceStrings.getString(R.string.found) + (responseData.size.toString() +
                                " " + ResourceStrings.getString(R.string.duplicates))
                        recyclerView?.adapter = adapter
                        snackbar.dismiss()
                    }
                })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Logged after the default back handling, which also runs for the toolbar's navigation
        // click.
        Analytics.log("merge_contacts") { it.setAction("back") }
    }
}
