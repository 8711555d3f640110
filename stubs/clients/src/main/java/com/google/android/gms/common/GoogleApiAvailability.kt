// Stand-in for Google Play services' GoogleApiAvailability: the state of Play services on this
// device, SUCCESS unless a test sets another code.
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context

class GoogleApiAvailability private constructor() {
    @Volatile
    var availability: Int = ConnectionResult.SUCCESS

    fun isGooglePlayServicesAvailable(context: Context): Int = availability

    /** A dialog that tells the user what is wrong with Play services; null for SUCCESS. */
    fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int): Dialog? =
        if (errorCode == ConnectionResult.SUCCESS) null
        else AlertDialog.Builder(activity).setMessage("Google Play services are not available ($errorCode).").create()

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
