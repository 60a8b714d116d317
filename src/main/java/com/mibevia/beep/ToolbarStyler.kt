package com.mibevia.beep

import android.graphics.Color
import androidx.appcompat.widget.Toolbar

/** Gives a toolbar the app's colours: white title and icons on the primary colour. */
object ToolbarStyler {
    @JvmStatic
    fun style(toolbar: Toolbar) {
        toolbar.setBackgroundColor(ResourceStrings.getColor(R.color.colorPrimary))
        toolbar.setTitleTextColor(Color.WHITE)
        toolbar.overflowIcon?.setTint(Color.WHITE)
    }
}
