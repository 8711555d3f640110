/*
 * Reads this device's identifiers for the SDK: the advertising id, the secure Android id and the
 * model name. A missing id comes back as an empty string. Play services forbids the advertising-id
 * call on the main thread.
 */
package device

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.google.android.gms.ads.identifier.AdvertisingIdClient

object DeviceInfo {
    /** The advertising id that Google Play services keeps for this device. */
    @JvmStatic
    fun getAdvertisingId(context: Context): String = AdvertisingIdClient.getAdvertisingIdInfo(context).id ?: ""

    /**
     * ANDROID_ID counts as a hardware id, so lint's HardwareIds warning is suppressed here.
     */
    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    @JvmStatic
    fun getDeviceModel(): String = Build.MODEL
}
