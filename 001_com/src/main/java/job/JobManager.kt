/*
 * Hands out job ids and logs each job's duration. makeJob stores the type and start time under a
 * fresh id in a concurrent map; finish removes that entry and logs the elapsed time. A job
 * therefore logs at most once, and an unknown or already finished id is ignored.
 */
package job

import com.teltarix.KGTLogger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

enum class JobType { SDK_LOGIN, SDK_CONNECT, SDK_IDP_LOGIN }

/**
 * Numbers each job (a login, a connect) and logs its time from start to finish.
 */
object JobManager {
    private val nextId = AtomicInteger(0)
    private val started = ConcurrentHashMap<Int, Pair<JobType, Long>>()

    @JvmStatic
    fun makeJob(type: JobType): Int {
        // The first id is 1; incrementAndGet keeps ids unique across threads.
        val id = nextId.incrementAndGet()
        started[id] = type to System.currentTimeMillis()
        return id
    }

    @JvmStatic
    fun finish(id: Int, code: Int, message: String) {
        val (type, start) = started.remove(id) ?: return
        KGTLogger.d("JobManager", "$type#$id finished in ${System.currentTimeMillis() - start}ms: $code $message")
    }
}
