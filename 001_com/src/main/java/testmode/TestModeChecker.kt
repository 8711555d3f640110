package testmode

import android.app.Activity
import core.SdkController

/**
 * Whether the info desk runs this app in test mode for this device.
 */
object TestModeChecker {
    @JvmStatic
    fun isTestMode(activity: Activity): Boolean = SdkController.appData["testMode"] == true
}
