/*
 * Checks the activity and authorization on the caller's thread and answers the callback at once
 * with 4000 or 3002. Otherwise it fetches the page address on an IO coroutine, opens it with an
 * ACTION_VIEW intent on the main thread, and delivers the result to the callback on the main
 * thread. With a null callback the page still opens, and no one hears the result.
 */
package web

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.teltarix.KGTResult
import com.teltarix.KGTResultCallback
import core.CoreManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import openapi.OpenApi
import org.json.simple.JSONObject
import org.json.simple.JSONValue

/**
 * Opens the logged-in player's My Page, whose address the server gives, in the browser.
 */
object BrowserService {
    @JvmStatic
    fun openBrowserForMyPage(activity: Activity?, callback: KGTResultCallback<Void>?) {
        if (activity == null) {
            callback?.onResult(KGTResult.getResult(4000, "'activity' is null."))
            return
        }
        if (CoreManager.getInstance().isNotAuthorized) {
            callback?.onResult(KGTResult.getResult(3002, "Not Authorized."))
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            val page = OpenApi.requestOpenApi("v5/player/myPage", emptyMap())
            val result: KGTResult<Void> = if (page.isNotSuccess) {
                KGTResult.getResult(page)
            } else {
                val url = (JSONValue.parse(page.content) as JSONObject)["url"] as String
                // startActivity runs before the success result is built, so success means that the
                // intent was started.
                withContext(Dispatchers.Main) { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                KGTResult.getSuccessResult()
            }
            withContext(Dispatchers.Main) { callback?.onResult(result) }
        }
    }
}
