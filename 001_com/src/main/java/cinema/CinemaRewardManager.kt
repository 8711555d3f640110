package cinema

import android.app.Activity
import com.teltarix.KGTResult

object CinemaRewardManager {
    fun hasPendingReward(): KGTResult<Boolean> = TODO("issue 11")

    suspend fun showCinemaDialog(activity: Activity): KGTResult<String> = TODO("issue 11")
}
