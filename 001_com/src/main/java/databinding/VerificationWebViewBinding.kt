/*
 * Inflates verification_web_view, whose root must itself be a WebView, since the cast in inflate
 * throws otherwise. teltaRixVerificationWebContent is that same root, and it is added to parent
 * only when attachToParent is true.
 */
package databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import com.teltarix.R

/** The views of verification_web_view.xml. */
class VerificationWebViewBinding private constructor(val root: WebView) {
    val teltaRixVerificationWebContent: WebView = root

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): VerificationWebViewBinding {
            val root = inflater.inflate(R.layout.verification_web_view, parent, false) as WebView
            if (attachToParent) parent?.addView(root)
            return VerificationWebViewBinding(root)
        }
    }
}
