/*
 * Inflates the main screen's layout and resolves its views once, in the constructor, into final
 * fields. The add-contact bar gets its own nested binding, built from the included view. The
 * layout's root must be a ConstraintLayout, or the cast in the inflate overload throws
 * ClassCastException.
 */
package com.mibevia.beep;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

/** View binding of R.layout.main_screen (MainScreen). */
public final class MainScreenBinding {
    private final ConstraintLayout root;
    public final TabLayout tabLayout;
    public final ViewPager2 viewPager;
    public final View dialerButton;
    public final View contentView;
    public final LinearLayout bottomMenu;
    public final AddContactBarBinding addContactBar;

    private MainScreenBinding(ConstraintLayout root) {
        this.root = root;
        tabLayout = root.findViewById(R.id.tabLayout);
        viewPager = root.findViewById(R.id.viewPager);
        dialerButton = root.findViewById(R.id.dialerButton);
        contentView = root.findViewById(R.id.contentView);
        bottomMenu = root.findViewById(R.id.bottomMenu);
        addContactBar = AddContactBarBinding.bind(root.findViewById(R.id.addContactBar));
    }

    public ConstraintLayout getRoot() {
        return root;
    }

    public static MainScreenBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MainScreenBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        // When attach is true and a parent is given, inflate returns the parent rather than the
        // layout's root, so the cast then applies to the parent.
        return new MainScreenBinding((ConstraintLayout) inflater.inflate(R.layout.main_screen, parent, attach));
    }
}
