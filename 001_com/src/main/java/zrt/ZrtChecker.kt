package zrt

/**
 * Tells the IdP errors after which a login is to be tried again (network, internal error, timeout)
 * from those that end it.
 */
object ZrtChecker {
    private val retryableCodes = mapOf("google" to setOf(7, 8, 15))

    @JvmStatic
    fun isZrtError(idp: String, code: Int): Boolean = retryableCodes[idp]?.contains(code) == true
}
