package com.teltarix

/**
 * The user's answer in the ad consent window; NONE until the window was answered.
 */
enum class KGTAdConsent { NONE, ENABLE, DISABLE }
