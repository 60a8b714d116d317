/*
 * Fragment that lists profile items with a single ProfileAdapter in a vertical RecyclerView inside
 * the detail_tab layout. It refreshes the whole list each time it resumes and each time a
 * UsersUpdatedSignal arrives through its SignalsHelper registration. Both paths call
 * notifyDataSetChanged, so every visible row is rebound rather than updated one by one.
 */
package com.mibevia.beep.users.logs_tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mibevia.beep.BaseFragment2;
import kotlin.jvm.internal.Intrinsics;
import com.mibevia.beep.ProfileAdapter;
import com.mibevia.beep.R;
import com.mibevia.beep.SignalsHelper;
import com.mibevia.beep.UsersUpdatedSignal;

public final class ProfileItemsListFragment extends BaseFragment2 {

    /**
     * Created along with the fragment, so a recreated view gets the same adapter again from
     * onCreateView.
     */
    public ProfileAdapter adapter = new ProfileAdapter();

    @Override
    public String debugName() {
        return "profileItems";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");

        // Inflate the layout.
        View rootView = inflater.inflate(R.layout.detail_tab, container, false);
        View findViewById = rootView.findViewById(R.id.detailsList);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");

        // Create and set the layout manager.
        RecyclerView recyclerView = (RecyclerView) findViewById;
        // Vertical and not reversed, so the first item appears at the top.
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(this.adapter);

        return rootView;
    }

    @Override
    public void onRegister(SignalsHelper signalsHelper) {
        Intrinsics.checkNotNullParameter(signalsHelper, "signalsHelper");

        // Any UsersUpdatedSignal triggers a full list refresh.
        signalsHelper.register(UsersUpdatedSignal.class, () -> {
            ProfileItemsListFragment.refreshList(this);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds all rows on every resume, so changes made while the fragment was hidden are
        // displayed.
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Static helper that takes the fragment explicitly, which lets the signal lambda refresh that
     * fragment's adapter.
     */
    public static final void refreshList(ProfileItemsListFragment fragment) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        fragment.adapter.notifyDataSetChanged();
    }
}
