/*
 * Shows a dialog for choosing a picture from the gallery, the camera or a list, and feeds a picked
 * image back into that list. showDialog creates a fresh ImageMaker and has ActivityRunner build
 * the dialog on an activity. The buttons hand off to that ImageMaker, whose result comes back
 * through onActivityResult. The list adapter is created once and kept across dialogs, and showing
 * records whether a dialog is up.
 */
package com.mibevia.beep.users.image_picker

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mibevia.beep.ActivityRunner
import com.mibevia.beep.ClickBinder
import com.mibevia.beep.ImageMaker
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.users.image_picker.adapter.ImagesAdapter

class ImagePickerService {
    private val dialogPresenter = ServiceLocator2.get(ActivityRunner::class.java).dispatcher
    /**
     * Built on first use with its contacts loaded, then reused by every later dialog.
     */
    private val adapter by lazy {
        val imagesAdapter = ImagesAdapter()
        imagesAdapter.loadContacts()
        imagesAdapter
    }
    private lateinit var imageMaker: ImageMaker
    private var dialog: AlertDialog? = null
    private var showing = false
    private var handlingResult = true

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that arrive before the first showDialog call are ignored.
        if (!::imageMaker.isInitialized) return
        val uri = imageMaker.handleResult(requestCode, resultCode, data)
        if (uri != null) {
            // If the dialog was dismissed while the picker was open, it is shown again, which also
            // replaces imageMaker with a new one.
            if (!showing) {
                handlingResult = false
                showDialog()
                handlingResult = true
            }
            // The list is emptied and then holds only the picked image's URI string.
            adapter.clearContacts()
            adapter.addLocalContactAndRefresh(uri.toString())
        }
    }

    fun onDestroy() {

    }

    fun showDialog() {
        showing = true
        imageMaker = ImageMaker()
        dialogPresenter.run(object : ActivityRunner.DialogListener {
            override fun show(activity: Activity, signals: SignalsHelper) {
                val view = activity.layoutInflater.inflate(R.layout.image_picker_layout, null, false)
                // Kept so that dismissDialog can close it.
                dialog = AlertDialog.Builder(activity).setView(view).show()
                initGalleryButton(view)
                initCameraButton(view)
                initImageList(view, activity)
            }
        })
    }

    private fun initImageList(view: View, activity: Activity) {
        val imageList = view.findViewById<RecyclerView>(R.id.imageList)

        imageList.layoutManager = LinearLayoutManager(activity)
        imageList.adapter = adapter
    }

    private fun initCameraButton(view: View) {
        val cameraImage = view.findViewById<ImageView>(R.id.cameraImage)
        cameraImage.setImageResource(R.drawable.camera_icon)
        ClickBinder.bind(cameraImage, "camera") {
            imageMaker.takePhoto()
        }
    }

    private fun initGalleryButton(view: View) {
        val galleryImage = view.findViewById<ImageView>(R.id.galleryImage)
        galleryImage.setImageResource(R.drawable.gallery_icon)
        ClickBinder.bind(galleryImage, "gallery") {
            imageMaker.pickFromGallery()
        }
    }

    fun dismissDialog() {
        // Resetting showing makes a later result reopen the dialog.
        showing = false
        dialog?.dismiss()
        dialog = null
    }
}
