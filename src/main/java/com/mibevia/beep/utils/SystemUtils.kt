/*
 * Starts activities and plays short vibrations using the application context. launchActivity
 * chooses between two paths. When the device is unlocked, it hands a TransitionStarter to the
 * ActivityRunner dispatcher, whose show receives a live Activity so shared-element transitions can
 * run. When the device is locked, it starts the target directly from the application context, as
 * TransitionStarter also does through fallback or when it has no shared elements. vibrateShort
 * picks a vibration API by SDK level.
 */
package com.mibevia.beep.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import androidx.core.app.ActivityOptionsCompat
import com.mibevia.beep.ActivityRunner
import com.mibevia.beep.App
import com.mibevia.beep.ErrorReporter
import com.mibevia.beep.Logger
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.SignalsHelper

object SystemUtils {
    /**
     * Resolved lazily on first use, so ServiceLocator2 must be able to provide an ActivityRunner
     * by the first launchActivity call.
     */
    val contextSignal: ActivityRunner by lazy { ServiceLocator2.get(ActivityRunner::class.java).dispatcher }
    private val TAG = Logger.create(SystemUtils::class.java.simpleName)

    fun isDeviceLocked(): Boolean {
        return App.context.getSystemService(KeyguardManager::class.java).isDeviceLocked
    }

    fun startActivity(cls: Class<*>, bundle: Bundle? = null) {
        val context = App.context
        val intent = Intent(context, cls)
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        // FLAG_ACTIVITY_NEW_TASK is required when starting from a non-Activity context;
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        context.startActivity(intent)
    }

    fun launchActivity(cls: Class<*>, pairs: Array<out Pair<View?, String?>> = emptyArray(), bundle: Bundle? = null) {
        if (!isDeviceLocked()) {
            contextSignal.run(TransitionStarter(cls, bundle, pairs))
        } else {
            startActivity(cls, bundle)
        }
    }

    @SuppressLint("MissingPermission")
    fun vibrateShort() {
        try {
            val sdk = Build.VERSION.SDK_INT
            // Q and up gets the predefined click, O through P a 40 ms one-shot at default
            // amplitude, and older releases the legacy 40 ms vibrate call.
            if (sdk >= Build.VERSION_CODES.Q) {
                val effect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
                vibrateEffect(effect)
            } else if (sdk >= Build.VERSION_CODES.O) {
                val effect = VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE)
                vibrateEffect(effect)
            } else {
                App.context.getSystemService(Vibrator::class.java).vibrate(40.toLong())
            }
        } catch (e: Exception) {
            ErrorReporter.report(e)
            e.printStackTrace()
        }
    }

    @SuppressLint("MissingPermission")
    fun vibrateEffect(effect: VibrationEffect) {
        App.context.getSystemService(Vibrator::class.java).vibrate(effect)
    }

    class TransitionStarter(private val cls: Class<*>,
                            private val bundle: Bundle?,
                            private val pairs: Array<out Pair<View?, String?>>) : ActivityRunner.DialogListener {

        override fun show(activity: Activity, signals: SignalsHelper) {
            val intent = Intent(activity, cls)
            if (bundle != null) {
                intent.putExtras(bundle)
            }
            val elements = ArrayList<androidx.core.util.Pair<View, String>>()
            // Pairs with a null view or null name are dropped; for example, [(v, "avatar"), (null,
            // "x")] yields one shared element.
            for (pair in pairs) {
                val element = if (pair.first != null && pair.second != null) androidx.core.util.Pair<View, String>(pair.first, pair.second) else null
                if (element != null) {
                    elements.add(element)
                }
            }

            val sharedElements = elements.toTypedArray()
            if (sharedElements.isNotEmpty()) {
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, *sharedElements)
                activity.startActivity(intent, options.toBundle())
            } else {
                // With no shared elements this uses the application-context start with its task
                // flags, not activity.startActivity.
                startActivity(cls, bundle)
            }
        }

        override fun fallback() {
            startActivity(cls, bundle)
        }
    }
}
