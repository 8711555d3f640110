// Stand-in for the Play In-App Review client (com.google.android.play:review): the Play Store's
// review card is not on these machines, so each flow waits until a test or the example completes
// or fails it.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task

class ReviewInfo internal constructor()

class ReviewException(val errorCode: Int) : Exception("Review error $errorCode")

class ReviewManager internal constructor() {
    fun requestReviewFlow(): Task<ReviewInfo?> = Task<ReviewInfo?>().also { ReviewManagerFactory.requests.add(it) }

    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void?> =
        Task<Void?>().also { ReviewManagerFactory.launched.add(it) }
}

object ReviewManagerFactory {
    internal val requests = java.util.concurrent.LinkedBlockingQueue<Task<ReviewInfo?>>()
    internal val launched = java.util.concurrent.LinkedBlockingQueue<Task<Void?>>()

    @JvmStatic
    fun create(context: Context): ReviewManager = ReviewManager()

    /** Answers the oldest review request: with a review card, or with the Play Store's error code. */
    @JvmStatic
    fun completeRequest(errorCode: Int? = null): Boolean {
        val request = requests.poll() ?: return false
        if (errorCode == null) request.setResult(ReviewInfo()) else request.setException(ReviewException(errorCode))
        return true
    }

    /** Closes the oldest review card that was shown; false when none is shown. */
    @JvmStatic
    fun finishLaunchedFlow(): Boolean {
        val flow = launched.poll() ?: return false
        flow.setResult(null)
        return true
    }
}
