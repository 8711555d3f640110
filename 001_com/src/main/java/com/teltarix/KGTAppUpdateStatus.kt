package com.teltarix

/**
 * Whether the installed app version must or should be updated, as the platform server says.
 */
enum class KGTAppUpdateStatus(val code: String) {
    None("none"),
    RecommendUpdate("recommend"),
    RequireUpdate("require");
}

/** An unknown or missing code is None. */
fun updateStatus(code: String?): KGTAppUpdateStatus =
    KGTAppUpdateStatus.entries.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: KGTAppUpdateStatus.None
