/*
 * Wires a WebView's WebViewClient and WebChromeClient to overridable methods, so a subclass
 * handles URL overrides, page start and finish, and alerts; the defaults leave each to the
 * WebView. When a page opens a window, a new WebView is created and wired the same way. It is
 * added over the main view in the main view's parent and tracked in popups, where the last entry
 * is the top one for back handling.
 */
package webview

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.os.Message
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Runs a WebView of the SDK: its page loads, its JavaScript alerts, and the popups that its
 * scripts open, shown over it (inner popups) until they close.
 */
@SuppressLint("SetJavaScriptEnabled")
open class WebViewHandler(
    private val activity: Activity,
    private val webView: WebView,
    map: Map<String, Any>? = null,
    flags: Int = 0,
) {
    /**
     * Open popups in the order they opened. closePopup removes each one from here and from its
     * parent, and then destroys it.
     */
    private val popups = ArrayList<WebView>()

    init {
        webView.settings.javaScriptEnabled = true
        install(webView)
    }

    fun getActivity(): Activity = activity

    /**
     * Returning false lets the WebView load the URL itself.
     */
    open fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = false

    /**
     * False lets the WebView show its own alert dialog.
     */
    open fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean = false

    open fun onPageStarted(view: WebView?, url: String?) {}

    open fun onPageFinished(view: WebView?, url: String?) {}

    fun hasInnerPopupView(): Boolean = popups.isNotEmpty()

    /** Back in the top popup: its history, or it closes. */
    fun goBackInnerPopupView() {
        val popup = popups.lastOrNull() ?: return
        // Back first walks the popup's history, and the popup closes only at its first page.
        if (popup.canGoBack()) popup.goBack() else closePopup(popup)
    }

    private fun closePopup(popup: WebView) {
        popups.remove(popup)
        (popup.parent as? ViewGroup)?.removeView(popup)
        popup.destroy()
    }

    private fun install(view: WebView) {
        view.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
                this@WebViewHandler.shouldOverrideUrlLoading(view, url)

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) =
                this@WebViewHandler.onPageStarted(view, url)

            override fun onPageFinished(view: WebView?, url: String?) = this@WebViewHandler.onPageFinished(view, url)
        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean =
                this@WebViewHandler.onJsAlert(view, url, message, result)

            // The popup is wired like the main view, so its own windows and alerts reach this
            // handler too.
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                val popup = WebView(activity)
                popup.settings.javaScriptEnabled = true
                install(popup)
                (webView.parent as? ViewGroup)?.addView(popup, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                popups.add(popup)
                (resultMsg?.obj as? WebView.WebViewTransport)?.webView = popup
                // Sending the message hands the popup to the WebView through the transport, and
                // returning true reports that a window was created.
                resultMsg?.sendToTarget()
                return true
            }

            override fun onCloseWindow(window: WebView?) {
                // A popup whose script closes its window is removed the same way back removes it.
                window?.let { closePopup(it) }
            }
        }
    }
}
