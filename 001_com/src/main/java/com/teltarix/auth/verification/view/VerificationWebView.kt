/*
 * Shows a verification page in a WebView and turns the page's navigation into actions for a
 * VerificationContract listener. The inner client maps two tube-protocol URLs to certify-info and
 * exit actions. It hands platform deep links to DeepLinkManager on a background coroutine and
 * launches intent links as browsable intents with a store fallback. Every other URL goes to
 * WebViewHandler. init builds that client from CoreManager's current activity, and setViewData
 * loads the page. onKeyDown steps back through popups, history, then exit, while onPause and
 * onResume pass lifecycle changes on to the WebView.
 */
package com.teltarix.auth.verification.view

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.webkit.JsResult
import android.webkit.WebView
import android.widget.RelativeLayout
import com.teltarix.KGTLogger
import com.teltarix.StyleIds
import common.DeepLinkManager
import dialog.AlertDialogHelper
import core.CoreManager
import databinding.VerificationWebViewBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.WebViewData
import tube.TubeProtocolUtil
import verification.VerificationAction
import verification.VerificationContract
import webview.WebViewHandler

class VerificationWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    private val binding: VerificationWebViewBinding = VerificationWebViewBinding.inflate(LayoutInflater.from(context), this, true)
    private val webView = binding.teltaRixVerificationWebContent
    private lateinit var webUrl: String
    private var listener: VerificationContract.ActionListener? = null
    /**
     * Non-null once init has run, and onKeyDown relies on that.
     */
    private var popupView: WebViewHandler? = null

    internal inner class TubeWebViewClient(activity: Activity, webView: WebView, map: Map<String, Any>? = null, flags: Int = 0) : WebViewHandler(activity, webView, map, flags) {

        init {
            // Fixes text zoom at 100 percent so page text is drawn at its own size.
            webView.settings.textZoom = 100
        }

        /**
         * true tells the WebView the URL was handled and must not be loaded; false lets it load
         * the URL itself. A null URL skips the when block and returns true.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            KGTLogger.d("VerificationWebView", "shouldOverrideUrlLoading: $url")

            url?.let {
                when {
                    TubeProtocolUtil.equalsTubeProtocol(it, "closeView") -> {
                        listener?.onAction(VerificationAction.GET_CERTIFY_INFO.value)
                    }
                    TubeProtocolUtil.equalsTubeProtocol(it, "ageCertifyCancel") -> {
                        listener?.onAction(VerificationAction.EXIT.value)
                    }

                    DeepLinkManager.isPlatformDeepLink(url) -> {
                        // The deep link is handled off the main thread and its result is only
                        // logged. true is returned at once, so the page never loads the link.
                        CoroutineScope(Dispatchers.IO).launch {
                            val result = DeepLinkManager.handlePlatformDeepLink(getActivity(), url)
                            KGTLogger.i("VerificationWebView", "DeepLinkManager.handlePlatformDeepLink: $result")
                        }
                    }

                    url.startsWith("intent://") -> {
                        // A malformed link (its syntax, or a typed extra's value) is left to the
                        // WebView, as one with no package is.
                        val intent = try {
                            Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        } catch (error: Exception) {
                            return false
                        }
                        // The browsable category and the cleared component and selector mean the
                        // page cannot name a specific activity; only activities that accept
                        // browsable links can receive it.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null

                        try {
                            getActivity().startActivity(intent)
                        } catch (error: ActivityNotFoundException) {
                            // If no app handles the intent, its package is opened in the store;
                            // with no package or no store app, false lets the WebView load the URL
                            // itself.
                            val packageName = intent.`package`
                            if (packageName != null && !packageName.isBlank()) {
                                try {
                                    getActivity().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                                } catch (storeError: ActivityNotFoundException) {
                                    return false
                                }
                            } else {
                                return false
                            }
                        }

                    }

                    else -> {
                        return super.shouldOverrideUrlLoading(view, url)
                    }
                }
            }
            return true
        }

        override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
            val builder = AlertDialogHelper.AlertDialogParams(message = message, themeId = StyleIds.TeltaRixSDK_Light_Theme)
            // OK confirms the JsResult so the page's alert call returns; returning true keeps the
            // WebView from showing its own dialog.
            builder.setPositiveButton(getActivity().getString(android.R.string.ok)) { dialog, _ ->
                result?.confirm()
                dialog.dismiss()
            }
            AlertDialogHelper.showAlertDialog(getActivity(), builder)

            return true
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            KGTLogger.d("VerificationWebView", "onPageFinished: $url")
        }
    }

    fun onKeyDown() {
        // Back steps out of an inner popup first, then through page history, and sends EXIT only
        // when neither is left.
        if (popupView!!.hasInnerPopupView()) {
            popupView!!.goBackInnerPopupView()
        } else if (webView.canGoBack()) {
            webView.goBack()
        } else {
            listener?.onAction(VerificationAction.EXIT.value)
        }
    }

    fun onPause() {
        webView.onPause()
    }

    fun onResume() {
        webView.onResume()
        // resumeTimers acts on the JavaScript timers of every WebView in the process, not only
        // this one.
        webView.resumeTimers()
    }

    fun setActionListener(listener: VerificationContract.ActionListener) {
        this.listener = listener
    }

    fun setViewData(viewData: WebViewData) {
        webUrl = viewData.url
        binding.teltaRixVerificationWebContent.loadUrl(webUrl)
    }

    /**
     * Runs after the property initializers, including popupView = null, so the client assigned
     * here is kept. Pages may open windows, and CoreManager's activity must be set when this view
     * is created, or !! throws.
     */
    init {
        webView.settings.setJavaScriptCanOpenWindowsAutomatically(true)
        webView.settings.setSupportMultipleWindows(true)
        popupView = TubeWebViewClient(CoreManager.getInstance().activity!!, webView, null, 0)
    }
}
