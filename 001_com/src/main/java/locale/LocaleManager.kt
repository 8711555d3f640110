package locale

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import com.teltarix.KGTLanguageCode
import core.CoreManager
import core.SdkController
import java.util.Locale

/**
 * The device's locale, the game's language (the device's until the game sets one), and the country
 * that the platform server saw at start.
 */
object LocaleManager {
    @Volatile
    private var gameLanguage: KGTLanguageCode? = null

    private val systemLocale: Locale
        get() = Resources.getSystem().configuration.locales[0]

    @JvmStatic
    fun getCountryCode(): String = systemLocale.country.lowercase(Locale.ROOT)

    @JvmStatic
    fun getSystemLanguageCode(): String = systemLocale.language

    @JvmStatic
    fun getLanguageTag(): String = systemLocale.toLanguageTag()

    @JvmStatic
    fun getLanguageCode(): String = gameLanguage?.code ?: getSystemLanguageCode()

    @JvmStatic
    fun getGeoCountryCode(): String = SdkController.appData["geoCountry"] as String? ?: ""

    /** The SDK's texts on this activity (and the SDK's context) follow the game's language from now on. */
    @JvmStatic
    fun setGameLanguageCode(activity: Activity, languageCode: KGTLanguageCode) {
        gameLanguage = languageCode
        val locale = Locale.forLanguageTag(languageCode.code)
        for (resources in listOf(activity.resources, activity.applicationContext.resources)) {
            val config = Configuration(resources.configuration)
            config.setLocale(locale)
            @Suppress("DEPRECATION")
            resources.updateConfiguration(config, resources.displayMetrics)
        }
        CoreManager.getInstance().setActivity(activity)
    }
}
