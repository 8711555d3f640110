package p4

import core.SdkController

/**
 * The features that the info desk turned off for this app ("features": {"push": false}).
 */
object FeatureSupport {
    enum class Feature { push }

    @JvmStatic
    fun isNotSupportedFeature(feature: Feature): Boolean =
        (SdkController.appData["features"] as? Map<*, *>)?.get(feature.name) == false
}
