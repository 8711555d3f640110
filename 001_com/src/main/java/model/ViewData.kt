package model

/** What the age view shows, and the action that its confirm button sends. */
data class AgeViewData(
    val viewTitle: String,
    val viewContent: String,
    val confirmButtonText: String,
    val confirmAction: String,
)

/** The certification page that the web view loads. */
data class WebViewData(val url: String)
