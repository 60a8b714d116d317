package com.mibevia.beep;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a callback on the main thread with the activity in front and its SignalsHelper. With no
 * activity started, the callback waits for one; if none comes within FALLBACK_DELAY, its
 * fallback runs instead.
 */
public class ActivityRunner {
    public static final long FALLBACK_DELAY = 1000;

    public interface DialogListener {
        void show(Activity activity, SignalsHelper signals);

        default void fallback() {
        }
    }

    private final List<DialogListener> pending = new ArrayList<>();

    public void run(DialogListener listener) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            App.getHandler().post(() -> run(listener));
            return;
        }
        ActivityTracker tracker = ServiceLocator.get(ActivityTracker.class);
        Activity activity = tracker.getCurrentActivity();
        if (activity != null) {
            listener.show(activity, tracker.signalsOf(activity));
            return;
        }
        pending.add(listener);
        App.getHandler().postDelayed(() -> {
            if (pending.remove(listener)) {
                listener.fallback();
            }
        }, FALLBACK_DELAY);
    }

    void onActivityAvailable(Activity activity) {
        ActivityTracker tracker = ServiceLocator.get(ActivityTracker.class);
        List<DialogListener> ready = new ArrayList<>(pending);
        pending.clear();
        for (DialogListener listener : ready) {
            listener.show(activity, tracker.signalsOf(activity));
        }
    }
}
