package options

import core.SdkController
import util.ParameterConverter

/**
 * The game's own options that the info desk gave at start.
 */
object CustomOptions {
    @JvmStatic
    fun getValue(key: String): String? = ParameterConverter.toStringMap(SdkController.appData["customOptions"])[key]
}
