package login

object LoginConfig {
    /** Parameters that IdPs add to the platform's login request. */
    object LoginParams {
        val loginParamMap: MutableMap<String, Any?> = java.util.concurrent.ConcurrentHashMap()
    }
}
