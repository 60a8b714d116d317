package com.mibevia.beep;

import com.mibevia.beep.db.UsersDB;
import com.mibevia.beep.loading.ContactsLoader;

import java.util.ArrayList;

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
            ServiceLocator.get(UsersDB.class).clearContacts();
            new ContactsLoader().loadContacts();
            App.getHandler().post(() -> callback.onResult(null));
        });
    }

    /** The contacts merged into contact contactId (contacts.id), each named by its device contact (getContactId()). */
    public void loadMergedContacts(long contactId, ResultCallback2<ArrayList<ContactEntity>> callback) {
        ServiceLocator.get(UsersDB.class).loadMergedContacts(contactId, onMainThread(callback));
    }

    /** Splits the items no longer marked merged back into contacts of their own. */
    public void unmerge(ArrayList<MergeItem> items, ResultCallback2<Void> callback) {
        ArrayList<ContactEntity> contacts = new ArrayList<>();
        for (MergeItem item : items) {
            if (!item.merged) {
                contacts.add(item.contactEntry);
            }
        }
        ServiceLocator.get(UsersDB.class).unmerge(contacts, onMainThread(callback));
    }

    private static <T> ResultCallback2<T> onMainThread(ResultCallback2<T> callback) {
        return new ResultCallback2<T>() {
            @Override
            public void onResult(T result) {
                App.getHandler().post(() -> callback.onResult(result));
            }
        };
    }

    /** Brings the copy up to date with the device; the work is queued on the database thread. */
    public void syncContacts() {
        ServiceLocator.get(UsersDB.class).refreshScores(null);
    }
}
