/*
 * Inflates the contacts tab's layout and looks up its four views by id once, in the constructor,
 * so callers read them as final fields instead of calling findViewById again. A field is null when
 * the layout has no view with that id.
 */
package com.mibevia.beep;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

/** View binding of R.layout.main_fragment (the contacts tab, MainFragment). */
public final class MainFragmentBinding {
    private final View root;
    public final RecyclerView recycler;
    public final TextView sectionsView;
    public final TextView sectionOverlay;
    public final Toolbar toolbar;

    private MainFragmentBinding(View root) {
        this.root = root;
        recycler = root.findViewById(R.id.recycler);
        sectionsView = root.findViewById(R.id.sectionsView);
        sectionOverlay = root.findViewById(R.id.sectionOverlay);
        toolbar = root.findViewById(R.id.toolbar);
    }

    public View getRoot() {
        return root;
    }

    /**
     * With no parent, the layout params on the layout's root element are not resolved against any
     * parent, and nothing is attached.
     */
    public static MainFragmentBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MainFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        return new MainFragmentBinding(inflater.inflate(R.layout.main_fragment, parent, attach));
    }
}
