package common

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.teltarix.KGTResult

/**
 * The platform's deep links (teltarix://...), which a page opens in the app that handles them.
 */
object DeepLinkManager {
    private const val SCHEME = "teltarix"

    @JvmStatic
    fun isPlatformDeepLink(url: String): Boolean = SCHEME.equals(Uri.parse(url).scheme, ignoreCase = true)

    @JvmStatic
    fun handlePlatformDeepLink(activity: Activity, url: String): KGTResult<Void> = try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        KGTResult.getSuccessResult()
    } catch (e: Exception) {
        KGTResult.getResult(4000, e.toString())
    }
}
