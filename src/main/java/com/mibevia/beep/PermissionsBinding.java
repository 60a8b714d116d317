/*
 * Inflates the permissions screen's layout and fetches its title, body and two buttons by id once,
 * in the constructor, so the screen reads them as final fields.
 */
package com.mibevia.beep;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/** View binding of R.layout.permissions (PermissionsScreen). */
public final class PermissionsBinding {
    private final View root;
    public final TextView title;
    public final TextView body;
    public final Button setDefaultButton;
    public final Button cancelButton;

    private PermissionsBinding(View root) {
        this.root = root;
        title = root.findViewById(R.id.title);
        body = root.findViewById(R.id.body);
        setDefaultButton = root.findViewById(R.id.set_default_button);
        cancelButton = root.findViewById(R.id.cancel_button);
    }

    public View getRoot() {
        return root;
    }

    public static PermissionsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attach is true and a parent is given, the inflater returns the parent, so root becomes
     * the parent and the lookups search all of it.
     */
    public static PermissionsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        return new PermissionsBinding(inflater.inflate(R.layout.permissions, parent, attach));
    }
}
