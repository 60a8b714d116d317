package com.mibevia.beep.merges;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mibevia.androidlifecycle.Factory;
import com.mibevia.androidlifecycle.signal.SignalsHelper;
import com.mibevia.beep.BaseActivity;
import com.mibevia.beep.ContactEntry;
import com.mibevia.beep.ContactsManager;
import com.mibevia.beep.ContactsRepository;
import com.mibevia.beep.DialogUtils;
import com.mibevia.beep.MergeItem;
import com.mibevia.beep.R;
import com.mibevia.beep.UnmergeAdapter;
import com.mibevia.db.callbacks.ResultCallback2;

import java.util.ArrayList;

public class UnmergeContactsActivity extends BaseActivity {

    /**
     * Stays null until loadMergedContacts answers, and is rebuilt from scratch on every answer.
     */
    private ArrayList<MergeItem> unmergeList;
    private ContactsManager contactsManager = Factory.inject(ContactsManager.class);
    private ContactsRepository contactsRepository = Factory.inject(ContactsRepository.class);

    /**
     * This screen registers no signals.
     */
    @Override
    protected void onRegister(SignalsHelper signalsHelper) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_unmerge_contacts);
        // The toolbar, button and list must be bound after setContentView, because each one looks
        // up its view in the layout.
        setupToolbar();
        bindUnmergeButton();
        loadContacts();
    }

    private void bindUnmergeButton() {
        findViewById(R.id.unmergeButton).setOnClickListener(v -> {
            // The progress dialog stays up until unmerge calls back. The activity then closes,
            // returning to whatever started it.
            MaterialDialog dialog = DialogUtils.showProgressDialog(UnmergeContactsActivity.this);
            contactsManager.unmerge(unmergeList, new ResultCallback2<Nullable>() {
                @Override
                protected void onResponse(Nullable aVoid) {
                    dialog.dismiss();
                    UnmergeContactsActivity.this.finish();
                }
            });
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.userToolbar);
        // Right-to-left layouts get the mirrored back arrow, so it still points toward the leading
        // edge.
        if (getResources().getBoolean(R.bool.is_right_to_left)) {
            toolbar.setNavigationIcon(R.drawable.back_arrow_rtl);
        } else {
            toolbar.setNavigationIcon(R.drawable.back_arrow);
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    private void loadContacts() {
        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        UnmergeAdapter adapter = new UnmergeAdapter();
        recyclerView.setAdapter(adapter);
        // Loads the entries merged into the contact currently selected in ContactsRepository.
        contactsManager.loadMergedContacts(contactsRepository.getSelectedContact().contactId, new ResultCallback2<ArrayList<ContactEntry>>() {
            @Override
            protected void onResponse(ArrayList<ContactEntry> contactEntries) {
                unmergeList = new ArrayList<>();
                for (ContactEntry entry : contactEntries) {
                    MergeItem mergeItem = new MergeItem();
                    mergeItem.contactEntry = entry;
                    // Every loaded entry starts out with merged set to false.
                    mergeItem.merged = false;
                    unmergeList.add(mergeItem);
                    adapter.setItems(unmergeList);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
