/*
 * Shows the VIP screen: a contact list with a search box, and a view manager whose mode comes from
 * the intent's "type" extra. The view manager is given callbacks to finish the screen and to ask
 * whether MergeModel has items. Back presses run the command it builds.
 */
package com.mibevia.beep.vip

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mibevia.beep.BaseActivity3
import com.mibevia.beep.MergeModel
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.merges.MergeSingleContactAdapter

class VipActivity : BaseActivity3() {

    private val adapter = MergeSingleContactAdapter()
    private var searchView: SearchView? = null
    private val viewManager = VipViewManager()
    private val mergeModel: MergeModel by lazy { ServiceLocator.get(MergeModel::class.java) }

    override fun registerSignals(signalsHelper: SignalsHelper) {
        super.registerSignals(signalsHelper)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.vip_layout)
        mergeModel.load()

        viewManager.bind(findViewById(R.id.baseVipView))
        viewManager.setOnDone {
            finishActivity()
        }
        viewManager.setCallback {
            hasMergeItems()
        }

        setupToolbar()
        setupRecyclerView()

        // The launch intent goes through onNewIntent, so the first view mode is set the same way
        // as for later intents.
        onNewIntent(intent)
    }

    private fun setupRecyclerView() {
        val recycler = findViewById<RecyclerView>(R.id.vipList)
        recycler.layoutManager = LinearLayoutManager(this)
        adapter.loadAllContacts()
        recycler.adapter = adapter
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.vipToolbar)
        toolbar.inflateMenu(R.menu.search_menu)
        val menu = toolbar.menu
        setupSearch(menu)
    }

    private fun setupSearch(menu: Menu) {
        searchView = menu.findItem(R.id.searchAction).actionView as SearchView?
        searchView?.apply {
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning false leaves submit to the SearchView's default handling. Filtering
                // happens on each text change instead.
                override fun onQueryTextSubmit(query: String?) = false

                override fun onQueryTextChange(newText: String?): Boolean {
                    adapter.search(newText)
                    return true
                }
            })
        }
    }

    /**
     * super is never called. When isIconified is true, back runs a VipCommand with saving off and source
     * "back_button". Otherwise it only calls setIconified(true). With no search view, back does
     * nothing.
     */
    override fun onBackPressed() {
        searchView?.apply {
            if (isIconified) {
                viewManager.buildCommand()
                    .setSaveOnExit(false)
                    .setSubscriptionSource("back_button")
                    .execute()
            } else {
                setIconified(true)
            }
        }
    }

    private fun finishActivity() {
        finish()
    }

    /**
     * Given to the view manager as its callback. Returns true once MergeModel holds at least one
     * item.
     */
    private fun hasMergeItems(): Boolean {
        return mergeModel.count() > 0
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A missing extra and a null intent both give mode 1.
        val type = intent?.run {
            getIntExtra("type", 1)
        } ?: 1
        viewManager.setViewMode(type)
    }


}
