package com.teltarix

import java.util.Locale

/**
 * Defines service server types.
 */
enum class KGTServerType {

    /**
     * Alpha Server
     */
    ALPHA,

    /**
     * Sandbox Server
     */
    SANDBOX,

    /**
     * Quality Assurance Server
     */
    QA,

    /**
     * Quality Assurance Global Server
     */
    QAGlobal,

    /**
     * Live Server
     */
    Live,

    /**
     * Live Global Server
     */
    LiveGlobal;

    companion object {
        fun get(type: String?): KGTServerType {
            // Matching ignores case via Locale.ROOT; null or any unrecognized string falls back to
            // Live, so a mistyped name silently selects the live server.
            return when (type?.lowercase(Locale.ROOT)) {
                "alpha" -> ALPHA
                "sandbox" -> SANDBOX
                "qa" -> QA
                "qaglobal" -> QAGlobal
                "live" -> Live
                "liveglobal" -> LiveGlobal
                else -> Live
            }
        }
    }
}
