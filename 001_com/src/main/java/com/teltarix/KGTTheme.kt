/*
 * Turns a theme name, in any letter case, into one of two theme values.
 */
package com.teltarix

import java.util.Locale

/**
 * Defines the theme.
 */
enum class KGTTheme {

    /**
     * Light Theme
     */
    Light,

    /**
     * Dark Theme
     */
    Dark;

    companion object {
        fun get(type: String?): KGTTheme {
            // Only "light" gives Light; null or any other text falls back to Dark.
            return when (type?.lowercase(Locale.ROOT)) {
                "light" -> Light
                else -> Dark
            }
        }
    }
}
