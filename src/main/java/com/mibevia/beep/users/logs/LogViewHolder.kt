/*
 * Renders one LogEntry row: a duration label, the formatted phone number, a relative date, a
 * background tinted by the entry's status, and the entry's image. Each of these views that the
 * layout holds opens a ContactEditCommand for the entry's time and phone number on a click or a
 * long click. bind stores the entry in log, so those handlers act on the row bound last.
 */
package com.mibevia.beep.users.logs

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.mibevia.beep.BaseViewHolder2
import com.mibevia.beep.ClickBinder
import com.mibevia.beep.ContactEditCommand
import com.mibevia.beep.ImageLoader2
import com.mibevia.beep.LogEntry
import com.mibevia.beep.LogFormatter
import com.mibevia.beep.PhoneFormatter
import com.mibevia.beep.R
import com.mibevia.beep.ResourceStrings

/**
 * BaseViewHolder2 inflates layout, so views the layout lacks come back null and are skipped.
 * colorHex is the tint for any status other than 0, and labelResId names the label passed to
 * LogFormatter.
 */
class LogViewHolder(viewGroup: ViewGroup,
                    layout: Int,
                    private val colorHex: String?,
                    private val labelResId: Int) :
    BaseViewHolder2<LogEntry>(viewGroup, layout) {

    val durationView: TextView? = R.id.duration.findView()
    val dateView: TextView? = R.id.date.findView()
    val phoneNumberView: TextView? = R.id.phoneNumber.findView()
    val imageView: ImageView? = R.id.image.findView()

    /**
     * Declared non-null, unlike the other views, so every layout passed in must contain
     * logContainer.
     */
    private val logContainer: View = R.id.logContainer.findView()
    val background: Drawable? = logContainer.background
    val progressBar: ProgressBar? = R.id.progress_bar.findView()

    private var log: LogEntry? = null

    init {
        // Each listener returns true from showDetailsDialog, so a long click is consumed.
        listOf(dateView, phoneNumberView, logContainer, imageView, progressBar)
            .forEach { view ->
                if (view != null) {
                    ClickBinder.bind(view, "delete") { showDetailsDialog() }
                }
                view?.setOnLongClickListener { showDetailsDialog() }
            }
    }

    override fun bind(data: LogEntry, position: Int) {
        log = data
        itemView.visibility = View.VISIBLE
        bindDuration(data)
        bindPhoneNumber(data)
        bindDate(data)
        bindStatusColor(data)
        bindImage(data)
    }

    /**
     * With no bound entry, the dialog falls back to the current time and a null phone number.
     */
    private fun showDetailsDialog(): Boolean {
        ContactEditCommand()
            .withTime(log?.date ?: System.currentTimeMillis())
            .withPhoneNumber(log?.phoneNumber)
            .execute()
        return true
    }

    private fun bindDate(entry: LogEntry?) {
        // Works at minute resolution, so an entry 5 minutes old reads as 5 minutes ago. A missing
        // date uses the current time and so reads as now.
        val time = DateUtils.getRelativeTimeSpanString(
            entry?.date ?: System.currentTimeMillis(), System.currentTimeMillis(),
            DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_NO_NOON
        )

        dateView?.text = time
    }

    private fun bindDuration(entry: LogEntry?) {
        durationView?.text = LogFormatter.format(entry, ResourceStrings.getString(labelResId))
    }

    private fun bindStatusColor(entry: LogEntry?) {
        // Status 0 always gets one fixed color. Any other status, or a null entry, uses colorHex,
        // which must parse as a color.
        if (entry?.status == 0) {
            tintBackground(Color.parseColor("#ff5555"))
        } else {
            tintBackground(Color.parseColor(colorHex))
        }

    }

    private fun bindImage(entry: LogEntry?) {
        imageView?.also {
            // The row's photo key (its "image" column); -1 when there is no entry.
            ImageLoader2(it).withContactId(entry?.image?.toLong() ?: -1L).withProgressBar(progressBar).load()
        }
    }

    private fun bindPhoneNumber(entry: LogEntry?) {
        phoneNumberView?.text = PhoneFormatter.format(entry?.phoneNumber)
    }

    /**
     * MULTIPLY tints the drawable while keeping its shading. API 29 and up uses the BlendMode
     * filter, and older releases use the PorterDuff one.
     */
    private fun tintBackground(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            background?.also {
                it.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    color,
                    BlendModeCompat.MULTIPLY
                )
            }
        } else {
            background?.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
        }
    }

}
