/*
 * Inflates dialer_fragment and passes the inflater's context and the new view to the controller,
 * which sets up the keypad. The controller is created once with the fragment, so a recreated view
 * binds to the same controller.
 */
package com.mibevia.beep

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.mibevia.beep.screens.main.dialer.view.KeyboardViewController

/** The old main screen's keypad: the main version's KeyboardViewController in a fragment. */
class DialerFragment : Fragment() {
    private val keyboardViewController = KeyboardViewController()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialer_fragment, container, false)
        keyboardViewController.bindViews(inflater.context, view)
        return view
    }
}
