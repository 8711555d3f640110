package tube

import android.net.Uri

/**
 * The pages' calls to the SDK: URLs of the tube scheme, e.g. tube://closeView.
 */
object TubeProtocolUtil {
    const val SCHEME = "tube"

    @JvmStatic
    fun equalsTubeProtocol(url: String, action: String): Boolean {
        val uri = Uri.parse(url)
        return SCHEME.equals(uri.scheme, ignoreCase = true) && action.equals(uri.host, ignoreCase = true)
    }
}
