package com.mibevia.beep

/**
 * The contacts picked on a selection screen (the VIP editor, linking one contact with others) and
 * the search text of its list. One app-wide instance (ServiceLocator).
 */
class MergeModel {
    private val selected = LinkedHashMap<Long, ContactEntity>()
    var searchQuery: String? = null

    /** Starts a new selection, holding [contact] when one is given. */
    fun load(contact: ContactEntity? = null) {
        clear()
        contact?.let { selected[it.id] = it }
    }

    fun clear() {
        selected.clear()
        searchQuery = null
    }

    fun toggle(contact: ContactEntity) {
        if (selected.remove(contact.id) == null) {
            selected[contact.id] = contact
        }
    }

    fun isSelected(contact: ContactEntity): Boolean = selected.containsKey(contact.id)

    fun count(): Int = selected.size

    fun forEachContact(action: (ContactEntity) -> Unit) {
        selected.values.toList().forEach(action)
    }

    /** The selected contacts as one group of duplicates, all selected, to be merged together. */
    val duplicates: ArrayList<DuplicateContact>
        get() = selected.values.mapTo(ArrayList()) { DuplicateContact().apply { contact = it } }
}
