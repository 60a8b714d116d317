package com.mibevia.beep

import android.view.View

/**
 * The old main screen is leaving with shared elements: listeners may edit the names and the
 * name-to-view map of the transition.
 */
fun interface SharedElementSignal {
    fun onMapSharedElements(names: MutableList<String>, sharedElements: MutableMap<String, View>)
}
