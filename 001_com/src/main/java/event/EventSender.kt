package event

import com.teltarix.KGTLogger
import com.teltarix.KGTResult

/**
 * Records each call's outcome (and a trace's duration) to the log: the analytics service is not
 * part of this project.
 */
class EventSender private constructor(private val classKey: String, private val method: String) {
    private val start = System.currentTimeMillis()

    fun setTraceResult(result: KGTResult<*>) {
        KGTLogger.d(TAG, "trace $classKey.$method ${System.currentTimeMillis() - start}ms: ${result.code}")
    }

    companion object {
        private const val TAG = "EventSender"

        @JvmStatic
        fun getFirebaseTrace(classKey: String, method: String): EventSender = EventSender(classKey, method)

        @JvmStatic
        fun sendEvent(classKey: String, method: String, result: KGTResult<*>) {
            KGTLogger.d(TAG, "event $classKey.$method: ${result.code} ${result.message ?: ""}")
        }
    }
}
