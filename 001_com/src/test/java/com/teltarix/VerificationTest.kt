package com.teltarix

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.credentials.CredentialManager
import com.teltarix.KGTIdpProfile.KGTIdpCode
import com.teltarix.auth.verification.view.VerificationAgeView
import com.teltarix.auth.verification.view.VerificationEditText
import com.teltarix.auth.verification.view.VerificationWebView
import core.CoreManager
import model.WebViewData
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import verification.VerificationAction
import verification.VerificationContract

class VerificationTest : SdkTest() {
    /**
     * Every action the views report, in order, as (action, value) pairs; the view tests compare
     * the whole list, so any extra action fails them.
     */
    private val actions = mutableListOf<Pair<String, String?>>()
    private val listener = object : VerificationContract.ActionListener {
        override fun onAction(action: String, value: String?) {
            actions.add(action to value)
        }
    }

    /**
     * Logs in with the one Google account, then sets the pending verification on the server's
     * player. single() throws unless exactly one player exists. The type is set only after login,
     * so it is in place for the next verifyIdentification call.
     */
    private fun login(verification: String?) {
        CredentialManager.addDeviceAccount("g-9", "nine@example.com")
        startApp()
        await<Void> { KGTPlayer.login(activity, KGTIdpCode.Google, it) }
        server.players.single().pendingVerification = verification
    }

    @After
    fun noAccounts() = CredentialManager.removeDeviceAccounts()

    /**
     * Typing goes into the hidden EditText, and the visible digit cells follow its text, as the
     * cell test below shows.
     */
    private fun type(view: View, text: String) = view.requireViewById<EditText>(R.id.invisibleEditText).text.append(text)

    @Test
    fun ageVerificationSendsTheBirthDate() {
        login("age")
        // The first lambda receives the shown dialog: it types eight digits into the age view and
        // confirms, and the call then ends with 200.
        val result = await<Void>({ dialog ->
            type(dialog.window!!.decorView, "19900101")
            dialog.requireViewById<Button>(R.id.teltaRixVerificationConfirmButton).performClick()
        }) { KGTPlayer.verifyIdentification(activity, it) }
        assertEquals(200, result.code)
        assertEquals("19900101", server.players.single().birth)
        assertEquals(200, await<Void> { KGTPlayer.verifyIdentification(activity, it) }.code) // no longer needed
    }

    @Test
    fun certificationPageThroughTheBroker() {
        login("web")
        // Requests the certify address directly, made from the page the dialog loaded by swapping
        // /page/ for /certify/. Redirects are not followed, so only that one request is made, and
        // its response is closed unread. The close link then ends the dialog.
        val certify: (Dialog) -> Unit = { dialog ->
            val web = dialog.requireViewById<WebView>(R.id.teltaRixVerificationWebContent)
            val page = shadowOf(web).lastLoadedUrl
            OkHttpClient.Builder().followRedirects(false).build()
                .newCall(Request.Builder().url(page.replace("/page/", "/certify/")).build()).execute().close()
            shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "tube://closeView")
        }
        // The bridge gives its code as a Long, so the expected value is 200L; an Int 200 would not
        // be equal under assertEquals.
        assertEquals(200L, bridge("Player.verifyIdentification", mapOf("type" to "web"), certify)["code"])
    }

    @Test
    fun leavingTheVerificationOrNoActivity() {
        login("web")
        val exit = await<Void>({ dialog ->
            val web = dialog.requireViewById<WebView>(R.id.teltaRixVerificationWebContent)
            shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "tube://ageCertifyCancel")
        }) { KGTPlayer.verifyIdentification(activity, it) }
        assertEquals(9001, exit.code)
        // A null activity gives 4000, and so does a finishing one, here reached through the
        // overload that names the type.
        assertEquals(4000, await<Void> { KGTPlayer.verifyIdentification(null, it) }.code)
        activity.finish()
        assertEquals(4000, await<Void> { KGTPlayer.verifyIdentification(activity, "web", it) }.code)
    }

    @Test
    fun ageViewCellsCursorDeleteAndConfirm() {
        val view = VerificationAgeView(activity)
        view.setActionListener(listener)
        view.setViewData(model.AgeViewData("Title", "Content", "OK", VerificationAction.CONFIRM_BIRTH.value))
        val confirm = view.requireViewById<Button>(R.id.teltaRixVerificationConfirmButton)
        // Four of eight digits are typed: char3 shows the last one, 0, and char4 is empty, so it
        // shows its hint. Confirm stays off.
        type(view, "1990")
        assertEquals("0", view.requireViewById<TextView>(R.id.char3).text.toString())
        assertEquals("M", view.requireViewById<TextView>(R.id.char4).hint.toString())
        assertFalse(confirm.isEnabled)
        val edit = view.requireViewById<EditText>(R.id.invisibleEditText)
        // Deleting index 3 removes that 0 from the hidden text, which empties char3 again.
        edit.text.delete(3, 4)
        assertEquals("", view.requireViewById<TextView>(R.id.char3).text.toString())
        // 199 plus 01231 gives 19901231, which is eight digits. That enables confirm and hides the
        // cursor, and the click reports that string with CONFIRM_BIRTH.
        type(view, "01231")
        assertTrue(confirm.isEnabled)
        assertEquals(View.GONE, view.requireViewById<View>(R.id.cursor).visibility)
        confirm.performClick()
        assertEquals(listOf(VerificationAction.CONFIRM_BIRTH.value to "19901231"), actions)
    }

    @Test
    fun webViewTubeLinksAlertsAndBack() {
        // CoreManager is given the activity before the view is made; the intent started by the
        // link below is read from this activity's shadow.
        CoreManager.getInstance().setActivity(activity)
        val view = VerificationWebView(activity)
        view.setActionListener(listener)
        view.setViewData(WebViewData("https://cert.example/page"))
        val web = view.requireViewById<WebView>(R.id.teltaRixVerificationWebContent)
        val client = shadowOf(web).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(web, "tube://closeView"))
        // An intent: link with a scheme and a package is taken over, and the activity it starts
        // carries only the BROWSABLE category.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://open#Intent;scheme=game;package=com.game.app;end"))
        assertEquals(Intent.CATEGORY_BROWSABLE, shadowOf(activity).nextStartedActivity.categories.single())
        assertFalse(client.shouldOverrideUrlLoading(web, "intent://open#Intent;bogus=1;end")) // malformed: the WebView's own

        // A JS alert shows an AlertDialog with its message; waitFor polls until the dialog is
        // showing instead of assuming it appears at once.
        shadowOf(web).webChromeClient.onJsAlert(web, null, "Certified", null)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Certified", shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).message.toString())

        shadowOf(web).pushEntryToHistory("https://cert.example/page")
        shadowOf(web).pushEntryToHistory("https://cert.example/second")
        view.onKeyDown() // back through history
        view.onKeyDown() // nothing left: exit
        // The list holds every action since the listener was set, so the links, the alert and both
        // back presses together reported just these two, in this order.
        assertEquals(listOf(VerificationAction.GET_CERTIFY_INFO.value, VerificationAction.EXIT.value), actions.map { it.first })
        // Runs whatever is still queued on the main looper before the test ends.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun editTextDrawableStates() {
        val edit = VerificationEditText(activity)
        // isEdit alone puts state_edit in the drawable state. Then, with isFixed set and isEdit
        // cleared, state_fixed is present and state_edit is gone.
        edit.isEdit = true
        assertTrue(edit.drawableState.contains(AttrIds.state_edit))
        edit.isFixed = true
        edit.isEdit = false
        assertTrue(edit.drawableState.contains(AttrIds.state_fixed) && !edit.drawableState.contains(AttrIds.state_edit))
    }
}
