/*
 * Runs verification synchronously for a background caller. After an authorization check it asks
 * the server whether verification is needed, and only when required is true does it show a
 * full-screen dialog on the UI thread. The calling thread then waits on a MutexLock until the
 * view's listener reports an action; finish stores the result, unlocks the lock and dismisses the
 * dialog. The server's answer picks the view: web shows the page at url, and any other value shows
 * the age view with the server's texts.
 */
package verification

import android.app.Activity
import android.app.Dialog
import android.view.KeyEvent
import android.view.View
import com.teltarix.KGTResult
import com.teltarix.auth.verification.view.VerificationAgeView
import com.teltarix.auth.verification.view.VerificationWebView
import concurrent.MutexLock
import core.CoreManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.AgeViewData
import model.WebViewData
import openapi.OpenApi
import org.json.simple.JSONObject
import org.json.simple.JSONValue

/**
 * The logged-in player's identity verification: the server tells whether it is needed and by
 * which view (the birth date in the age view, or a certification page in the web view); the
 * player's answer goes to the server. Blocks its thread until the user is done.
 */
object IdentificationService {
    @JvmStatic
    fun verifyIdentification(activity: Activity, type: String?): KGTResult<Void> {
        // Checked before any request, so 3002 comes back without contacting the server.
        if (CoreManager.getInstance().isNotAuthorized) return KGTResult.getResult(3002, "Not Authorized.")
        val state = OpenApi.requestOpenApi("v5/player/verification", mapOf("type" to type))
        if (state.isNotSuccess) return KGTResult.getResult(state)
        val json = JSONValue.parse(state.content) as JSONObject
        // Anything but a boolean true counts as not required, a missing field included.
        if (json["required"] != true) return KGTResult.getSuccessResult()

        // Carries the result from the UI or IO thread back to the thread that waits at the end of
        // this method.
        val lock = MutexLock.createLock<KGTResult<Void>>()
        activity.runOnUiThread {
            CoreManager.getInstance().setActivity(activity)
            val dialog = Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
            // Back cannot cancel the dialog; the only dismiss call is inside finish.
            dialog.setCancelable(false)
            val finish = { result: KGTResult<Void> ->
                activity.runOnUiThread { dialog.dismiss() }
                lock.content = result
                lock.unlock()
            }
            val listener = object : VerificationContract.ActionListener {
                override fun onAction(action: String, value: String?) {
                    // Confirm and certify actions go to the server. Any other action, such as
                    // exit, ends the flow at once with 9001.
                    val uri = when (action) {
                        VerificationAction.CONFIRM_BIRTH.value -> "v5/player/verification/birth"
                        VerificationAction.GET_CERTIFY_INFO.value -> "v5/player/verification/result"
                        else -> return finish(KGTResult.getResult(9001, "the user left the verification."))
                    }
                    CoroutineScope(Dispatchers.IO).launch {
                        // The entered value is sent as birth to either endpoint; for the certify
                        // action it is whatever the web view passed, possibly null.
                        val answer = OpenApi.requestOpenApi(uri, mapOf("birth" to value))
                        finish(if (answer.isSuccess) KGTResult.getSuccessResult() else KGTResult.getResult(answer))
                    }
                }
            }
            val view: View = if (json["view"] == "web") {
                VerificationWebView(activity).apply {
                    setActionListener(listener)
                    setViewData(WebViewData(json["url"] as String))
                    // Back on key release goes to the web view's onKeyDown, and returning true
                    // consumes the key so the dialog does not act on it.
                    dialog.setOnKeyListener { _, keyCode, event ->
                        (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP).also { if (it) onKeyDown() }
                    }
                }
            } else {
                VerificationAgeView(activity).apply {
                    setActionListener(listener)
                    setViewData(AgeViewData(json["title"] as String? ?: "", json["content"] as String? ?: "",
                        json["confirm"] as String? ?: activity.getString(android.R.string.ok), VerificationAction.CONFIRM_BIRTH.value))
                }
            }
            dialog.setContentView(view)
            dialog.show()
        }
        // Waits here until finish has stored the result, so content is set when it is read below.
        lock.lock()
        return lock.content!!
    }
}
