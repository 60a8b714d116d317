package com.mibevia.beep;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

/**
 * View binding of R.layout.profile (ContactsProfileActivity), a field per view, named after its id.
 */
public final class ProfileBinding {
    private final View root;
    /** Add-contact button, shown for a number that is not a stored contact. */
    public final ImageView addUserButton;
    /** Block button, beside the add-contact button. */
    public final ImageView blockUserButton;
    /** The group holding the add-contact and block buttons. */
    public final View addBlockGroup;
    /** The content below the app bar; it fades in and out with the screen. */
    public final View profileContent;
    /** The photo's container; a tap opens the image picker. */
    public final View imageContainer;
    /** The contact's call history. */
    public final RecyclerView logsList;
    /** The contact's photo. */
    public final ImageView profileImage;
    public final Toolbar profileToolbar;

    private ProfileBinding(View root) {
        this.root = root;
        addUserButton = root.findViewById(R.id.addUserButton);
        blockUserButton = root.findViewById(R.id.blockUserButton);
        addBlockGroup = root.findViewById(R.id.addBlockGroup);
        profileContent = root.findViewById(R.id.profileContent);
        imageContainer = root.findViewById(R.id.imageContainer);
        logsList = root.findViewById(R.id.logsList);
        profileImage = root.findViewById(R.id.profileImage);
        profileToolbar = root.findViewById(R.id.profileToolbar);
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
