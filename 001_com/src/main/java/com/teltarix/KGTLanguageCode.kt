package com.teltarix

/**
 * The languages that a game can set.
 */
enum class KGTLanguageCode(val code: String) {
    Korean("ko"),
    English("en"),
    Japanese("ja"),
    Chinese("zh");
}
