/*
 * Builds and shows an AlertDialog from a params object. The caller fills AlertDialogParams with
 * its title, message, theme and optional buttons and cancel callback, then passes it to
 * showAlertDialog. That method builds the dialog inside runOnUiThread, so it may be called from
 * any thread.
 */
package dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

/**
 * The SDK's alert dialogs, shown on the UI thread.
 */
object AlertDialogHelper {

    /**
     * A themeId of 0 lets AlertDialog.Builder use the activity's default alert theme.
     */
    class AlertDialogParams(val title: String? = null, val message: String?, val themeId: Int = 0) {
        internal var positive: Pair<String, DialogInterface.OnClickListener>? = null
        internal var negative: Pair<String, DialogInterface.OnClickListener>? = null
        internal var onCancel: ((DialogInterface) -> Unit)? = null

        /**
         * Each button field holds one pair, so a second call replaces the earlier text and
         * listener.
         */
        fun setPositiveButton(text: String, listener: DialogInterface.OnClickListener) {
            positive = text to listener
        }

        fun setNegativeButton(text: String, listener: DialogInterface.OnClickListener) {
            negative = text to listener
        }

        /** The dialog may be cancelled (back, outside touch), and this runs then. */
        fun setCancelable(listener: (DialogInterface) -> Unit) {
            onCancel = listener
        }
    }

    @JvmStatic
    fun showAlertDialog(activity: Activity, params: AlertDialogParams) {
        activity.runOnUiThread {
            // The dialog is cancelable only when a cancel callback was given. Otherwise back and
            // outside touches leave it open, and only a button closes it.
            val builder = AlertDialog.Builder(activity, params.themeId)
                .setTitle(params.title)
                .setMessage(params.message)
                .setCancelable(params.onCancel != null)
            params.positive?.let { builder.setPositiveButton(it.first, it.second) }
            params.negative?.let { builder.setNegativeButton(it.first, it.second) }
            params.onCancel?.let { cancel -> builder.setOnCancelListener { cancel(it) } }
            builder.show()
        }
    }
}
