package concurrent

import java.util.concurrent.CountDownLatch

/**
 * Hands one value from a callback to a thread that waits for it: lock() blocks until unlock().
 */
class MutexLock<T> private constructor() {
    private val latch = CountDownLatch(1)

    @Volatile
    var content: T? = null

    fun lock() {
        latch.await()
    }

    fun unlock() {
        latch.countDown()
    }

    companion object {
        @JvmStatic
        fun <T> createLock(): MutexLock<T> = MutexLock()
    }
}
