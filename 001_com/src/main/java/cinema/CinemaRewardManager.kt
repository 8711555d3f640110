/*
 * Talks to the server's cinema endpoints. hasPendingReward asks whether a reward still waits.
 * showCinemaDialog loads the feed on Dispatchers.IO and shows the titles in a dialog on
 * Dispatchers.Main. It then reports the picked video to v5/cinema/view, and only after that opens
 * its url.
 */
package cinema

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import com.teltarix.KGTResult
import com.teltarix.R
import core.CoreManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import openapi.OpenApi
import org.json.simple.JSONArray
import org.json.simple.JSONObject
import org.json.simple.JSONValue
import kotlin.coroutines.resume

/**
 * The video feed that the platform server lists: a video that the user opens leaves a reward
 * pending until the server has granted it.
 */
object CinemaRewardManager {
    @JvmStatic
    fun hasPendingReward(): KGTResult<Boolean> {
        if (CoreManager.getInstance().isNotAuthorized) return KGTResult.getResult(3002, "Not Authorized.")
        val answer = OpenApi.requestOpenApi("v5/cinema/reward/pending", emptyMap())
        if (answer.isNotSuccess) return KGTResult.getResult(answer)
        // A "pending" that is missing or not exactly true gives false.
        return KGTResult.getSuccessResult((JSONValue.parse(answer.content) as JSONObject)["pending"] == true)
    }

    /** The feed, in a dialog; the video that the user picks opens, and its id is the result. Closed, 9001. */
    suspend fun showCinemaDialog(activity: Activity): KGTResult<String> = withContext(Dispatchers.IO) {
        if (CoreManager.getInstance().isNotAuthorized) return@withContext KGTResult.getResult(3002, "Not Authorized.")
        val feed = OpenApi.requestOpenApi("v5/cinema/feed", emptyMap())
        if (feed.isNotSuccess) return@withContext KGTResult.getResult(feed)
        val videos = ((JSONValue.parse(feed.content) as JSONObject)["videos"] as JSONArray).map { it as JSONObject }
        val picked = withContext(Dispatchers.Main) {
            // The coroutine resumes on dismiss. A tap sets choice before the dialog dismisses, so
            // a close without a tap resumes with null and the call answers 9001.
            suspendCancellableCoroutine<JSONObject?> { continuation ->
                var choice: JSONObject? = null
                AlertDialog.Builder(activity)
                    .setTitle(R.string.teltarix_video_feed_title)
                    .setItems(videos.map { it["title"] as String }.toTypedArray()) { _, which -> choice = videos[which] }
                    .setOnDismissListener { continuation.resume(choice) }
                    .show()
            }
        } ?: return@withContext KGTResult.getResult(9001, "the feed was closed without a pick.")
        // The view is reported before anything opens. If that report fails, the video is not
        // opened and its id is not returned.
        val view = OpenApi.requestOpenApi("v5/cinema/view", mapOf("videoId" to picked["id"]))
        if (view.isNotSuccess) return@withContext KGTResult.getResult(view)
        // Opens the url with ACTION_VIEW, so whichever app handles the link shows the video.
        withContext(Dispatchers.Main) { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(picked["url"] as String))) }
        KGTResult.getSuccessResult(picked["id"] as String)
    }
}
