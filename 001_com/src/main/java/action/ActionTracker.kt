package action

import com.teltarix.KGTLogger
import job.JobType
import java.util.concurrent.ConcurrentHashMap

/**
 * A step inside a job (the IdP's part of a login): logs its time from start to finish.
 */
object ActionTracker {
    private val started = ConcurrentHashMap<Pair<Int, JobType>, Long>()

    @JvmStatic
    fun startAction(jobId: Int, type: JobType) {
        started[jobId to type] = System.currentTimeMillis()
    }

    @JvmStatic
    fun finishAction(jobId: Int, type: JobType, code: Int, message: String) {
        val start = started.remove(jobId to type) ?: return
        KGTLogger.d("ActionTracker", "$type in job#$jobId finished in ${System.currentTimeMillis() - start}ms: $code $message")
    }
}
