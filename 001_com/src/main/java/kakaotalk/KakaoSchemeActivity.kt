package kakaotalk

import android.app.Activity
import android.os.Bundle
import com.kakao.sdk.talk.model.FollowChannelResponse
import com.kakao.sdk.talk.model.FollowChannelResult
import concurrent.MutexLock

/**
 * Takes the app's Kakao scheme (kakao{app key}://channel?...), by which the channel page returns
 * its result. The game's manifest gives it that scheme in an intent filter.
 */
class KakaoSchemeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.data
        if (uri?.host == "channel") {
            val response = FollowChannelResponse(uri.getQueryParameter("status") ?: "", uri.getQueryParameter("channel_public_id") ?: "")
            pendingFollow?.let {
                it.content = FollowChannelResult.fromResponse(response)
                it.unlock()
            }
        }
        finish()
    }

    companion object {
        /** The addChannel that waits for the channel page's result. */
        @Volatile
        internal var pendingFollow: MutexLock<FollowChannelResult>? = null
    }
}
