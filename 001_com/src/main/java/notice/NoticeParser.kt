package notice

/**
 * The notices of an app as the info desk lists them, each a map with its noticeType.
 */
class NoticeParser(content: Map<String, Any?>) {
    val notices: List<Map<String, Any?>>? = (content["notices"] as? List<*>)?.mapNotNull { notice ->
        (notice as? Map<*, *>)?.entries?.associate { (k, v) -> k.toString() to v }
    }
}
