package com.mibevia.beep;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

/**
 * View binding of R.layout.profile (ContactsProfileActivity). The field names are the ones the
 * activity reads.
 */
public final class ProfileBinding {
    private final View root;
    /** Add-contact button, shown for a number that is not a stored contact. */
    public final ImageView b;
    /** Block button, beside the add-contact button. */
    public final ImageView c;
    /** The group holding the add-contact and block buttons. */
    public final View e;
    /** The content below the app bar; it fades in and out with the screen. */
    public final View f;
    /** The photo's container; a tap opens the image picker. */
    public final View g;
    /** The contact's call history. */
    public final RecyclerView h;
    /** The contact's photo. */
    public final ImageView j;
    public final Toolbar k;

    private ProfileBinding(View root) {
        this.root = root;
        b = root.findViewById(R.id.addUserButton);
        c = root.findViewById(R.id.blockUserButton);
        e = root.findViewById(R.id.addBlockGroup);
        f = root.findViewById(R.id.profileContent);
        g = root.findViewById(R.id.imageContainer);
        h = root.findViewById(R.id.logsList);
        j = root.findViewById(R.id.profileImage);
        k = root.findViewById(R.id.profileToolbar);
    }

    public View getRoot() {
        return root;
    }

    public static ProfileBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ProfileBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        return new ProfileBinding(inflater.inflate(R.layout.profile, parent, attach));
    }
}
