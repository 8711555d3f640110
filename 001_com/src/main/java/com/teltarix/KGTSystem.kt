package com.teltarix

import android.app.Activity
import android.content.Context
import locale.LocaleManager
import adconsent.AdConsentManager
import device.DeviceInfo
import device.NetworkInfo
import core.CoreManager

/**
 * Offers information on the Android system, network and device.
 */
object KGTSystem {

    /**
     * Value of unknown network type
     */
    const val NETWORK_TYPE_UNKNOWN: String = "unknown"

    /**
     * Value of wifi network type
     */
    const val NETWORK_TYPE_WIFI: String = "wifi"

    /**
     * Value of cellular network type
     */
    const val NETWORK_TYPE_CELLULAR: String = "cellular"

    private const val TAG = "KGTSystem"

    /**
     * Displays the consent window.
     *
     * @param activity The Activity object requesting the method.
     * @param callback The KGTResultCallback object used to receive the result of the job.
     */
    @JvmStatic
    fun enableAdConsent(activity: Activity?, callback: KGTResultCallback<Void>?) {
        KGTLogger.i(TAG, "[enableAdConsent]")
        // With no callback there is nowhere to report a result, so the call only logs and returns.
        if (callback == null) {
            KGTLogger.e(TAG, "enableAdConsent: Invalid Parameter! 'callback' is null.")
            return
        }
        if (activity == null) {
            KGTLogger.e(TAG, "enableAdConsent: Invalid Parameter! 'activity' is null.")
            // The null-activity case is reported through the callback as result code 4000, without
            // showing the consent window.
            callback.onResult(KGTResult.getResult(4000))
            return
        }
        AdConsentManager.showAdConsentView(activity, callback)
    }

    /**
     * Returns the device's ad consent state.
     */
    @JvmStatic
    fun getAdConsentState(): KGTAdConsent {
        // Uses the context held by CoreManager rather than one passed in, unlike
        // getAdvertisingId.
        return AdConsentManager.isEnableAdConsent(CoreManager.getInstance().context)
    }

    /**
     * Gets the country code of the device.
     *
     * @return The country code of the device.
     */
    @JvmStatic
    fun getCountryCode(): String {
        // Lookup failures are logged and returned as an empty string, so callers never see an
        // exception. The getters below follow the same pattern.
        return try {
            LocaleManager.getCountryCode()
        } catch (e: Exception) {
            KGTLogger.e(TAG, e.toString(), e)
            ""
        }
    }

    /**
     * Gets the Android Advertising ID.
     *
     * @param context Application Context
     *
     * @return Advertising ID, or an empty string when ad consent is disabled.
     */
    fun getAdvertisingId(context: Context): String {
        // Only DISABLE withholds the ID; every other consent state goes on to the device lookup.
        // Exceptions from either call are not caught here, unlike the other getters.
        return if (AdConsentManager.isEnableAdConsent(context) === KGTAdConsent.DISABLE) {
            ""
        } else DeviceInfo.getAdvertisingId(context)
    }

    /**
     * Gets the ID of the device.
     *
     * @return The ID of the device.
     */
    @JvmStatic
    fun getDeviceId(): String {
        return try {
            DeviceInfo.getDeviceId(CoreManager.getInstance().context)
        } catch (e: Exception) {
            KGTLogger.e(TAG, e.toString(), e)
            ""
        }
    }

    /**
     * Gets the model name of the device.
     *
     * @return The model name of the device.
     */
    @JvmStatic
    fun getDeviceModel(): String {
        return try {
            DeviceInfo.getDeviceModel()
        } catch (e: Exception) {
            KGTLogger.e(TAG, e.toString(), e)
            ""
        }
    }

    /**
     * Gets the language code of the game.
     *
     * @return The language code of the game.
     *
     * @see KGTSystem.setGameLanguageCode
     */
    @JvmStatic
    fun getGameLanguageCode(): String {
        return try {
            LocaleManager.getLanguageCode()
        } catch (e: Exception) {
            KGTLogger.e(TAG, e.toString(), e)
            ""
        }
    }

    /**
     * Gets the geo country code.
     *
     * @return The geo country code.
     */
    @JvmStatic
    fun getGeoCountryCode(): String {
        return try {
            LocaleManager.getGeoCountryCode()
        } catch (e: Exception) {
            KGTLogger.e(TAG, e.toString(), e)
            ""
        }
    }

    /**
     * Gets the language code of the device.
     *
     * @return The language code of the device.
     */
    @JvmStatic
    fun getLanguageCode(): String {
        return try {
            LocaleManager.getSystemLanguageCode()
        } catch (e: Exception) {
            KGTLogger.e(TAG, e.toString(), e)
            ""
        }
    }

    /**
     * Gets the language tag.
     *
     * @return The language tag.
     */
    @JvmStatic
    fun getLanguageTag(): String {
        return try {
            LocaleManager.getLanguageTag()
        } catch (e: Exception) {
            KGTLogger.e(TAG, e.toString(), e)
            ""
        }
    }

    /**
     * Gets the type of network connection.
     *
     * @return The network connection type.
     *
     * @see KGTSystem.NETWORK_TYPE_CELLULAR
     * @see KGTSystem.NETWORK_TYPE_WIFI
     * @see KGTSystem.NETWORK_TYPE_UNKNOWN
     */
    @JvmStatic
    fun getNetworkType(): String {
        return try {
            // On failure this returns an empty string, not NETWORK_TYPE_UNKNOWN, so callers may
            // see either value for an unknown network.
            NetworkInfo.getNetworkType(CoreManager.getInstance().context)
        } catch (e: Exception) {
            KGTLogger.e(TAG, e.toString(), e)
            ""
        }
    }

    /**
     * Gets the name of OS running on this device.
     *
     * @return OS name. (value = "android")
     */
    @JvmStatic
    fun getOSName(): String {
        // A fixed value; no system lookup happens, so this cannot fail.
        return "android"
    }

    /**
     * Indicates whether the device can connect to the network.
     *
     * @return `true` if the device can connect to the network, `false` otherwise.
     */
    @JvmStatic
    fun isNetworkConnected(): Boolean {
        return try {
            NetworkInfo.isNetworkConnected(CoreManager.getInstance().context)
        } catch (e: Exception) {
            KGTLogger.e(TAG, e.toString(), e)
            // Any failure during the check is reported as not connected.
            false
        }
    }

    /**
     * Sets the game language.
     *
     * @param activity     The Activity object requesting the method.
     * @param languageCode A language code to set.
     *
     * @see KGTSystem.getGameLanguageCode
     */
    @JvmStatic
    fun setGameLanguageCode(activity: Activity, languageCode: KGTLanguageCode) {
        // The language is applied to the activity first; only then is the activity registered with
        // CoreManager, which other calls here read their context from.
        LocaleManager.setGameLanguageCode(activity, languageCode)
        CoreManager.getInstance().setActivity(activity)
    }
}
