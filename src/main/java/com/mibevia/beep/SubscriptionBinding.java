/*
 * Inflates the paywall layout and looks up its price texts and its three purchase views once, so
 * callers reach them as fields.
 */
package com.mibevia.beep;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** View binding of R.layout.subscription (the paywall). */
public final class SubscriptionBinding {
    private final View root;
    public final TextView monthlyText;
    public final TextView yearlyText;
    public final TextView buyText;
    public final View subscribeMonthly;
    public final View subscribeYearly;
    public final View buyForEver;

    private SubscriptionBinding(View root) {
        this.root = root;
        monthlyText = root.findViewById(R.id.monthlyText);
        yearlyText = root.findViewById(R.id.yearlyText);
        buyText = root.findViewById(R.id.buyText);
        subscribeMonthly = root.findViewById(R.id.subscribeMonthly);
        subscribeYearly = root.findViewById(R.id.subscribeYearly);
        buyForEver = root.findViewById(R.id.buyForEver);
    }

    public View getRoot() {
        return root;
    }

    /**
     * With no parent, the layout params set on the XML root are not applied until a caller adds
     * the root to a container.
     */
    public static SubscriptionBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attach is true, inflate returns parent itself, so root and every lookup then cover the
     * parent's whole tree.
     */
    public static SubscriptionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        return new SubscriptionBinding(inflater.inflate(R.layout.subscription, parent, attach));
    }
}
