/*
 * Shows the contacts merged into the contact whose profile is open and passes them to
 * ContactsManager.unmerge. onCreate sets up the toolbar, wires the unmerge button and starts an
 * asynchronous load from ContactsManager. The load callback wraps each ContactEntity in a
 * MergeItem kept in unmergeList. That same list reference is given to the adapter and later handed
 * to unmerge. While unmerge runs, a loading popup is shown, and the activity finishes once its
 * callback fires.
 */
package com.mibevia.beep.merges;

import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AlertDialog;
import com.mibevia.beep.ServiceLocator;
import com.mibevia.beep.SignalsHelper;
import com.mibevia.beep.BaseActivity3;
import com.mibevia.beep.ContactEntity;
import com.mibevia.beep.ContactsManager;
import com.mibevia.beep.users.model.ContactInfoModel;
import com.mibevia.beep.popup.LoadingPopup;
import com.mibevia.beep.MergeItem;
import com.mibevia.beep.R;
import com.mibevia.beep.UnmergeAdapter;
import com.mibevia.beep.ResultCallback2;

import java.util.ArrayList;

public class UnmergeContactsActivity extends BaseActivity3 {

    /**
     * Null until the load callback runs. It is rebuilt from scratch on each load result.
     */
    private ArrayList<MergeItem> unmergeList;
    private ContactsManager contactsManager = ServiceLocator.get(ContactsManager.class);
    private ContactInfoModel contactInfoModel = ServiceLocator.get(ContactInfoModel.class);

    @Override
    public void registerSignals(SignalsHelper signalsHelper) {
        super.registerSignals(signalsHelper);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_unmerge_contacts);
        setupToolbar();
        bindUnmergeButton();
        loadContacts();
    }

    private void bindUnmergeButton() {
        findViewById(R.id.unmergeButton).setOnClickListener(v -> {
            // The popup is dismissed only inside the unmerge callback, right before the activity
            // finishes.
            AlertDialog dialog = LoadingPopup.INSTANCE.show();
            contactsManager.unmerge(unmergeList, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void aVoid) {
                    dialog.dismiss();
                    UnmergeContactsActivity.this.finish();
                }
            });
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.userToolbar);
        // Uses the mirrored arrow when the resource flag marks a right-to-left layout.
        if (getResources().getBoolean(R.bool.is_right_to_left)) {
            toolbar.setNavigationIcon(R.drawable.back_arrow_rtl);
        } else {
            toolbar.setNavigationIcon(R.drawable.back_arrow);
        }
        // The toolbar arrow behaves exactly like the system back action.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    private void loadContacts() {
        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        UnmergeAdapter adapter = new UnmergeAdapter();
        recyclerView.setAdapter(adapter);
        // Loads the entries merged into the contact whose profile is open (ContactInfoModel).
        contactsManager.loadMergedContacts(contactInfoModel.getActiveUser().getId(), new ResultCallback2<ArrayList<ContactEntity>>() {
            @Override
            public void onResult(ArrayList<ContactEntity> contactEntries) {
                // Every entry starts with merged = false. On an empty result the loop never runs,
                // so the adapter is never given items.
                unmergeList = new ArrayList<>();
                for (ContactEntity entry : contactEntries) {
                    MergeItem mergeItem = new MergeItem();
                    mergeItem.contactEntry = entry;
                    mergeItem.merged = false;
                    unmergeList.add(mergeItem);
                    adapter.setItems(unmergeList);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
