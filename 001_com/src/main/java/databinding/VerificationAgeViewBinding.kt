/*
 * Inflates verification_age_view and looks up its views once, in the constructor, with
 * requireViewById, which throws if an id is missing from the layout. inflate always inflates
 * without attaching. It then adds the root to parent only when attachToParent is true and parent
 * is not null. The eight charN text views sit beside an invisible VerificationEditText and a
 * cursor view.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.teltarix.R
import com.teltarix.auth.verification.view.VerificationEditText
import com.teltarix.ui.font.nopadding.NotoSansButton
import com.teltarix.ui.font.nopadding.NotoSansTextView

/** The views of verification_age_view.xml. */
class VerificationAgeViewBinding private constructor(val root: View) {
    val teltaRixVerificationAgeViewTitle: NotoSansTextView = root.requireViewById(R.id.teltaRixVerificationAgeViewTitle)
    val teltaRixVerificationAgeViewContent: NotoSansTextView = root.requireViewById(R.id.teltaRixVerificationAgeViewContent)
    val teltaRixVerificationConfirmButton: NotoSansButton = root.requireViewById(R.id.teltaRixVerificationConfirmButton)
    val invisibleEditText: VerificationEditText = root.requireViewById(R.id.invisibleEditText)
    val cursor: View = root.requireViewById(R.id.cursor)
    val char0: NotoSansTextView = root.requireViewById(R.id.char0)
    val char1: NotoSansTextView = root.requireViewById(R.id.char1)
    val char2: NotoSansTextView = root.requireViewById(R.id.char2)
    val char3: NotoSansTextView = root.requireViewById(R.id.char3)
    val char4: NotoSansTextView = root.requireViewById(R.id.char4)
    val char5: NotoSansTextView = root.requireViewById(R.id.char5)
    val char6: NotoSansTextView = root.requireViewById(R.id.char6)
    val char7: NotoSansTextView = root.requireViewById(R.id.char7)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): VerificationAgeViewBinding {
            // Passing false and calling addView afterwards keeps the inflated view as the returned
            // root; inflating with true would return the parent instead.
            val root = inflater.inflate(R.layout.verification_age_view, parent, false)
            if (attachToParent) parent?.addView(root)
            return VerificationAgeViewBinding(root)
        }
    }
}
