/*
 * Edit box that exposes two custom drawable states, edit and fixed, so state-list drawables can
 * restyle it; each setter refreshes the drawable state only when its value actually changes. Every
 * constructor loads a CJK font from the system fonts directory when that file exists, and
 * otherwise keeps the default typeface.
 */
package com.teltarix.auth.verification.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.EditText
import com.teltarix.AttrIds
import java.io.File

class VerificationEditText : EditText {

    var isEdit: Boolean = false
        set(value) {
            // An unchanged value returns early; a new value calls refreshDrawableState, which
            // makes the framework call onCreateDrawableState again.
            if (field == value) {
                return
            }
            field = value
            refreshDrawableState()
        }

    var isFixed: Boolean = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            refreshDrawableState()
        }

    constructor(context: Context) : super(context) {
        val typeface =
            if (File("/system/fonts/NotoSansCJK-Regular.ttc").exists())
                Typeface.createFromFile("/system/fonts/NotoSansCJK-Regular.ttc")
            else
                null
        // Font padding is turned off only together with the system font; without the file the
        // inherited text settings stay.
        if (typeface != null) { setTypeface(typeface); setIncludeFontPadding(false) }
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        val typeface =
            if (File("/system/fonts/NotoSansCJK-Regular.ttc").exists())
                Typeface.createFromFile("/system/fonts/NotoSansCJK-Regular.ttc")
            else
                null
        if (typeface != null) { setTypeface(typeface); this.setIncludeFontPadding(false) }
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        val typeface =
            if (File("/system/fonts/NotoSansCJK-Regular.ttc").exists())
                Typeface.createFromFile("/system/fonts/NotoSansCJK-Regular.ttc")
            else
                null
        if (typeface != null) { setTypeface(typeface); this.setIncludeFontPadding(false) }
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Asks for two extra slots, one for each custom state merged below, so mergeDrawableStates
        // has room to append them.
        val drawableState = super.onCreateDrawableState(extraSpace + 2)
        if (isEdit) {
            mergeDrawableStates(drawableState, EDIT_STATE_SET)
        }
        if (isFixed) {
            mergeDrawableStates(drawableState, FIXED_STATE_SET)
        }
        return drawableState
    }

    companion object {
        private val FIXED_STATE_SET = intArrayOf(AttrIds.state_fixed)
        private val EDIT_STATE_SET = intArrayOf(AttrIds.state_edit)
    }
}
