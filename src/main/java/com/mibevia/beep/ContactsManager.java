package com.mibevia.beep;

import com.mibevia.beep.db.UsersDB;
import com.mibevia.beep.loading.ContactsLoader;

/**
 * The old screens' access to the app's copy of the device contacts, on the main version's UsersDB
 * and ContactsLoader. Callbacks are answered on the main thread, with null.
 */
public class ContactsManager implements DataStore {
    private final Logger logger = Logger.create("ContactsManager");

    /** Brings the copy up to date in the background; reason names the caller in the log. */
    public void update(ResultCallback2<?> callback, String reason) {
        logger.log("update", reason);
        App.getExecutor().execute(() -> {
            syncContacts();
            App.getHandler().post(() -> callback.onResult(null));
        });
    }

    /** Builds the copy anew from the device's contacts, in the background. */
    public void resetContacts(ResultCallback2<?> callback) {
        logger.log("resetContacts");
        App.getExecutor().execute(() -> {
            new ContactsLoader().loadContacts();
            App.getHandler().post(() -> callback.onResult(null));
        });
    }

    /** Brings the copy up to date with the device, on the calling thread. */
    public void syncContacts() {
        ServiceLocator.get(UsersDB.class).refreshScores(null);
    }
}
