/*
 * Shows a screen where the user picks contacts to merge, starting from one contact passed in the
 * intent. onCreate builds the title, the toolbar with its search box, the continue button and the
 * list, then resets the MergeModel and toggles the passed contact into it. The adapter and row
 * holders get their MergeModel from ServiceLocator the same way, and they read and change the
 * selection there. Continue hands mergeModel.duplicates to UsersDB for merging and closes the
 * screen when the callback returns.
 */
package com.mibevia.beep.merges

import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mibevia.beep.BaseActivity3
import com.mibevia.beep.BlockResult
import com.mibevia.beep.ClickBinder
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.MergeModel
import com.mibevia.beep.R
import com.mibevia.beep.ResourceStrings
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.popup.LoadingPopup

@Suppress("LeakingThis")
class MergeSingleContactActivity : BaseActivity3() {
    private var adapter: MergeSingleContactAdapter? = null

    private val usersDB: UsersDB by lazy {
        ServiceLocator.get(UsersDB::class.java)
    }

    val mergeModel: MergeModel by lazy {
        ServiceLocator.get(MergeModel::class.java)
    }

    private fun setupList() {
        // The list gets its layout manager and adapter here; loadAllContacts only starts the
        // query, and rows appear once its callback passes the cursor to the adapter.
        val list = findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(this)

        adapter = MergeSingleContactAdapter()
        adapter!!.loadAllContacts()

        list.adapter = adapter
    }

    private fun setupContinueButton() {
        val continueButton = findViewById<View>(R.id.continueButton)
        ClickBinder.bind(continueButton, "continueButton") {
            // show() may return null, so the later dismiss is null-safe; the popup covers the
            // screen until the merge callback runs.
            val loadingPopup = LoadingPopup.show()
            val duplicates = mergeModel.duplicates
            usersDB.mergeDuplicatesAsync(duplicates, object : ResultCallback2<BlockResult>() {
                // The callback is moved onto the UI thread before touching views; the screen
                // closes whatever the result holds, including null.
                override fun onResult(result: BlockResult?) = runOnUiThread {
                    loadingPopup?.dismiss()
                    finish()
                }
            })
        }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.userToolbar)

        // Right-to-left layouts get the mirrored menu icon so the navigation button points the
        // right way.
        if (resources.getBoolean(R.bool.is_right_to_left)) {
            toolbar.setNavigationIcon(R.drawable.ic_menu_right)
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_menu)
        }

        // The navigation button acts as back rather than opening a menu.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // The menu must be inflated before setupSearch, which looks up searchAction in this menu.
        toolbar.inflateMenu(R.menu.search_menu)
        val menu = toolbar.menu

        setupSearch(menu)
    }

    // Seeds the merge selection with the contact passed in the intent,
    // or closes the screen when no contact was given.
    fun loadContact() {
        val extras = intent.extras
        if (extras == null) {
            finish()
            return
        }
        val contact = extras.getParcelable<ContactEntity>("contact")
        if (contact == null) {
            finish()
            return
        }
        mergeModel.toggle(contact)
    }

    private fun setupSearch(menu: Menu) {
        val search = menu.findItem(R.id.searchAction)
        // The searchAction item must carry a SearchView as its action view, or this cast throws.
        val searchView = search.actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String?): Boolean {
                // Returning true marks the submit as handled, so the SearchView does not run its
                // default action.
                adapter?.search(s)
                return true
            }

            // The list follows the box as it changes; an emptied box shows every contact again.
            override fun onQueryTextChange(s: String?): Boolean {
                adapter?.search(s)
                return true
            }
        })
    }

    private fun setupLoadingTitle() {
        // The title text comes from ResourceStrings rather than from the layout.
        findViewById<TextView>(R.id.loadingTitle).text = ResourceStrings.getString(R.string.merge_contacts)
    }

    override fun registerSignals(signalsHelper: SignalsHelper) {
        super.registerSignals(signalsHelper)
    }

    /**
     * Order matters: clear must run before loadContact, or it would clear the seeded contact.
     * Since toggle flips the state, clear also makes sure the passed contact ends up selected
     * rather than deselected.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merge_signle_contact)
        setupLoadingTitle()
        setupToolbar()
        setupContinueButton()
        setupList()
        mergeModel.clear()
        loadContact()
    }
}
