package com.mibevia.beep

/** Result of UsersDB.saveImage. */
interface ImageSaveListener {
    fun onSuccess()
    fun onFailure()
}
