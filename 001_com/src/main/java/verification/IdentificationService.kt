package verification

import android.app.Activity
import com.teltarix.KGTResult

object IdentificationService {
    fun verifyIdentification(activity: Activity, type: String?): KGTResult<Void> = TODO("issue 6")
}
