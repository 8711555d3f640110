/*
 * Checks the KGTSystem device, locale and network values, ad consent and the market review flow,
 * setting device state through Robolectric shadows and qualifiers before each read. Ad consent is
 * answered by clicking a button on its dialog. The review request and flow are completed by hand
 * through ReviewManagerFactory, so the test decides when and how each ends. The locale, consent
 * and device tests call startApp first; the review test goes through the bridge and a direct call.
 */
package com.teltarix

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkInfo.DetailedState
import android.net.NetworkInfo.State
import android.provider.Settings
import com.google.android.play.core.review.ReviewManagerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkInfo

class SystemTest : SdkTest() {
    /**
     * Opens the consent dialog and clicks the given button: positive turns consent on and negative
     * turns it off.
     */
    private fun consent(button: Int) = await<Void>({ (it as AlertDialog).getButton(button).performClick() }) { KGTSystem.enableAdConsent(activity, it) }

    @Test
    fun adConsentIsKeptAndHidesTheAdvertisingId() {
        startApp()
        // With no answer yet, the state reads as NONE.
        assertEquals(KGTAdConsent.NONE, KGTSystem.getAdConsentState())
        assertEquals(200, consent(DialogInterface.BUTTON_POSITIVE).code)
        assertEquals(KGTAdConsent.ENABLE, KGTSystem.getAdConsentState())
        assertNotEquals("", KGTSystem.getAdvertisingId(activity))
        consent(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(KGTAdConsent.DISABLE, KGTSystem.getAdConsentState())
        // While consent is off, the advertising id is the empty string.
        assertEquals("", KGTSystem.getAdvertisingId(activity))
        // A null activity gives 4000.
        assertEquals(4000, await<Void> { KGTSystem.enableAdConsent(null, it) }.code)
        KGTSystem.enableAdConsent(activity, null) // nowhere to answer: nothing is shown
    }

    @Test
    fun localeAndLanguages() {
        // The qualifiers are set before startApp; the country code comes back as lower-case "kr",
        // while the geo country code is "KR".
        RuntimeEnvironment.setQualifiers("ko-rKR")
        startApp()
        assertEquals("kr", KGTSystem.getCountryCode())
        assertEquals("ko", KGTSystem.getLanguageCode())
        assertEquals("ko-KR", KGTSystem.getLanguageTag())
        assertEquals("KR", KGTSystem.getGeoCountryCode())
        assertEquals("ko", KGTSystem.getGameLanguageCode())
        // Setting the game language also changes the locale of the activity's configuration.
        KGTSystem.setGameLanguageCode(activity, KGTLanguageCode.Japanese)
        assertEquals("ja", KGTSystem.getGameLanguageCode())
        assertEquals("ja", activity.resources.configuration.locales[0].language)
    }

    @Test
    fun deviceAndNetwork() {
        startApp()
        // ANDROID_ID and the build model are set by hand, and getDeviceId and getDeviceModel
        // return them as they are.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device-42")
        ShadowBuild.setModel("Pixel Test")
        assertEquals("device-42", KGTSystem.getDeviceId())
        assertEquals("Pixel Test", KGTSystem.getDeviceModel())
        assertEquals("android", KGTSystem.getOSName())
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // A connected NetworkInfo of the given type.
        fun network(type: Int) = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, 0, true, State.CONNECTED)
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI))
        assertEquals(KGTSystem.NETWORK_TYPE_WIFI, KGTSystem.getNetworkType())
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE))
        assertEquals(KGTSystem.NETWORK_TYPE_CELLULAR, KGTSystem.getNetworkType())
        assertTrue(KGTSystem.isNetworkConnected())
        // With no active network, the type is unknown and isNetworkConnected is false.
        connectivity.setActiveNetworkInfo(null)
        assertEquals(KGTSystem.NETWORK_TYPE_UNKNOWN, KGTSystem.getNetworkType())
        assertFalse(KGTSystem.isNetworkConnected())
    }

    @Test
    fun marketReviewLaunchesTheFlowOrLogsTheFailure() {
        // The bridged call answers 200 at once; the review request is then completed, and the
        // launched flow finishes.
        assertEquals(200L, bridge("Application.requestMarketReviewPopup")["code"])
        assertTrue(ReviewManagerFactory.completeRequest())
        assertTrue(ReviewManagerFactory.finishLaunchedFlow())
        KGTApplication.requestMarketReview(activity)
        // A request completed with an error code launches no flow, so there is none to finish.
        assertTrue(ReviewManagerFactory.completeRequest(errorCode = -1))
        assertFalse(ReviewManagerFactory.finishLaunchedFlow())
    }
}
