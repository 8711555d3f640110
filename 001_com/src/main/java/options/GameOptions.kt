/*
 * Reads the game options, the update status and the store URL from SdkController's appData.
 * options is rebuilt from appData on every read, so it reflects appData's current contents.
 */
package options

import com.teltarix.KGTAppUpdateStatus
import com.teltarix.updateStatus
import core.SdkController
import util.ParameterConverter

/**
 * The game options that the info desk gave at start; nothing before start.
 */
object GameOptions {
    private val options: Map<String, String>
        get() = ParameterConverter.toStringMap(SdkController.appData["gameOptions"])

    /**
     * A null key answers null.
     */
    @JvmStatic
    fun getValue(key: String?): String? = key?.let { options[it] }

    /**
     * The default applies only when the key is absent.
     */
    @JvmStatic
    fun getValue(key: String, defaultValue: String): String = options[key] ?: defaultValue

    val appUpdateStatus: KGTAppUpdateStatus
        get() = updateStatus(SdkController.appData["appUpdateStatus"] as String?)

    val marketUrl: String
        get() = SdkController.appData["marketUrl"] as String? ?: ""
}
