package com.mibevia.beep;

import java.util.ArrayList;
import java.util.List;

/**
 * The listeners one owner (an activity, a fragment, a service) put on the app's channels, so that
 * they all leave together when the owner stops.
 */
public class SignalsHelper {
    private final List<Object[]> registrations = new ArrayList<>();

    public <T> void register(Class<T> cls, T listener) {
        register(ServiceLocator2.get(cls), listener);
    }

    public synchronized <T> void register(ServiceHandle<T> handle, T listener) {
        handle.add(listener);
        registrations.add(new Object[]{handle, listener});
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> void unregister(Class<T> cls, T listener) {
        ServiceHandle<T> handle = ServiceLocator2.get(cls);
        handle.remove(listener);
        registrations.removeIf(r -> r[0] == handle && r[1] == listener);
    }

    @SuppressWarnings("unchecked")
    public synchronized void release() {
        for (Object[] r : registrations) {
            ((ServiceHandle<Object>) r[0]).remove(r[1]);
        }
        registrations.clear();
    }

    public synchronized boolean isRegistered() {
        return !registrations.isEmpty();
    }
}
