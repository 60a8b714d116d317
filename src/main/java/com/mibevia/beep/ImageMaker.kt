package com.mibevia.beep

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the camera or the gallery from the activity in front, and turns the activity result into
 * the picked image's Uri. The camera's picture (its thumbnail in the result) is written to a file
 * first, so both give a Uri that can be opened.
 */
class ImageMaker {
    private val activityRunner: ActivityRunner by lazy { ServiceLocator2[ActivityRunner::class.java].dispatcher }

    fun takePhoto() {
        start(Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST)
    }

    fun pickFromGallery() {
        start(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), GALLERY_REQUEST)
    }

    private fun start(intent: Intent, requestCode: Int) {
        activityRunner.run(object : ActivityRunner.DialogListener {
            override fun show(activity: Activity, signals: SignalsHelper) {
                try {
                    activity.startActivityForResult(intent, requestCode)
                } catch (e: android.content.ActivityNotFoundException) {
                    ErrorReporter.report(e)
                }
            }
        })
    }

    /** The picked image, or null when the result is not one of ours or was cancelled. */
    fun handleResult(requestCode: Int, resultCode: Int, data: Intent?): Uri? {
        if (resultCode != Activity.RESULT_OK || data == null) return null
        return when (requestCode) {
            GALLERY_REQUEST -> data.data
            CAMERA_REQUEST -> {
                val bitmap = data.extras?.get("data") as? Bitmap ?: return data.data
                val file = File(App.context.getExternalFilesDir("tmp"), "camera_${System.currentTimeMillis()}.png")
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                Uri.fromFile(file)
            }
            else -> null
        }
    }

    companion object {
        const val CAMERA_REQUEST = 7101
        const val GALLERY_REQUEST = 7102
    }
}
