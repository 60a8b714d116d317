package com.mibevia.beep

import android.content.Intent

/** An activity result, handed on by BaseActivity3 to the listeners of its screen. */
fun interface ActivityResultListener {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
