package com.mibevia.beep

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.io.File

/**
 * Loads a contact's picture into an ImageView with Glide. The id is an image id: one of the
 * default pictures (drawables), or a saved photo, photos/<id>.png in the app's files (see
 * ImageSaver). A picked file (path) wins over the id; with neither, the default avatar shows.
 */
class ImageLoader2(private val imageView: ImageView) {
    private var imageId: Long = -1
    private var path: String? = null
    private var progressBar: ProgressBar? = null
    private var skipCache = false
    private var onDone: (() -> Unit)? = null

    fun withContactId(imageId: Long): ImageLoader2 = apply { this.imageId = imageId }

    fun withPath(path: String?): ImageLoader2 = apply { this.path = path }

    fun withProgressBar(progressBar: ProgressBar?): ImageLoader2 = apply { this.progressBar = progressBar }

    fun withName(name: String?): ImageLoader2 = apply { imageView.contentDescription = name }

    /** For pictures that may change under the same id. */
    fun noCache(): ImageLoader2 = apply { skipCache = true }

    /** Runs once the picture is shown, or failed to load. */
    fun onDone(onDone: () -> Unit): ImageLoader2 = apply { this.onDone = onDone }

    fun load() {
        progressBar?.visibility = View.VISIBLE
        var request = Glide.with(imageView)
            .load(helper.getAvatarUrl(R.drawable.contact_avatar, imageId, path))
            .error(R.drawable.contact_avatar)
        if (skipCache) {
            request = request.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
        }
        request.listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                finished()
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                finished()
                return false
            }
        }).into(imageView)
    }

    fun cancel() {
        Glide.with(imageView).clear(imageView)
    }

    private fun finished() {
        progressBar?.visibility = View.GONE
        onDone?.invoke()
    }

    class Helper {
        /** What Glide loads for this picture: a file Uri, a saved photo file or a drawable id. */
        fun getAvatarUrl(defaultRes: Int, imageId: Long, path: String?): Any {
            if (path != null) return Uri.parse(path)
            if (defaultImageIds().any { it.toLong() == imageId }) return imageId.toInt()
            val file = File(App.context.getExternalFilesDir("photos"), "$imageId.png")
            return if (imageId != -1L && imageId != 0L && file.exists()) file else defaultRes
        }
    }

    companion object {
        @JvmStatic
        val helper = Helper()

        /** The default pictures offered for every contact. */
        @JvmStatic
        fun defaultImageIds(): List<Int> = listOf(R.drawable.default_avatar_1, R.drawable.default_avatar_2, R.drawable.default_avatar_3)
    }
}
