package com.mibevia.beep;

import android.view.View;
import android.widget.ImageView;

/** View binding of R.layout.add_contact_bar, included in main_screen as addContactBar. */
public final class AddContactBarBinding {
    private final View root;
    /** The included layout's root: the include's id replaces its own. */
    public final View contactLayout;
    public final ImageView shareButton;
    public final ImageView addNewContactButton;

    private AddContactBarBinding(View root) {
        this.root = root;
        contactLayout = root;
        shareButton = root.findViewById(R.id.shareButton);
        addNewContactButton = root.findViewById(R.id.addNewContactButton);
    }

    public View getRoot() {
        return root;
    }

    public static AddContactBarBinding bind(View root) {
        return new AddContactBarBinding(root);
    }
}
