/*
 * Shows a yes/no dialog about personalized ads on the UI thread and keeps the answer in private
 * shared preferences as the enum constant's name, which isEnableAdConsent reads back with valueOf.
 * A yes or no saves the answer before the callback reports success. A cancel reports 9001 and
 * saves nothing, so any earlier answer stays in place.
 */
package adconsent

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import com.teltarix.KGTAdConsent
import com.teltarix.KGTResult
import com.teltarix.KGTResultCallback
import com.teltarix.R

/**
 * The consent window for personalized ads, and the user's answer, kept on the device.
 */
object AdConsentManager {
    private const val PREFERENCE_NAME = "teltarix_ad_consent"
    private const val KEY = "adConsent"

    /** The user's answer is kept and reported as success; closing the window answers 9001. */
    @JvmStatic
    fun showAdConsentView(activity: Activity, callback: KGTResultCallback<Void>) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a read right after the callback already sees the new answer.
        fun answer(consent: KGTAdConsent) {
            activity.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putString(KEY, consent.name).apply()
            callback.onResult(KGTResult.getSuccessResult())
        }
        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                .setTitle(R.string.teltarix_ad_consent_title)
                .setMessage(R.string.teltarix_ad_consent_message)
                .setPositiveButton(android.R.string.yes) { _, _ -> answer(KGTAdConsent.ENABLE) }
                .setNegativeButton(android.R.string.no) { _, _ -> answer(KGTAdConsent.DISABLE) }
                .setOnCancelListener { callback.onResult(KGTResult.getResult(9001, "the user closed the consent window.")) }
                .show()
        }
    }

    /**
     * Gives NONE when no answer was ever saved, as after a user who only closed the window.
     */
    @JvmStatic
    fun isEnableAdConsent(context: Context): KGTAdConsent =
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString(KEY, null)
            ?.let { KGTAdConsent.valueOf(it) } ?: KGTAdConsent.NONE
}
