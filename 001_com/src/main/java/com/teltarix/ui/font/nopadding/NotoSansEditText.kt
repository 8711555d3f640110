package com.teltarix.ui.font.nopadding

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.EditText
import java.io.File

/**
 * EditText that uses the system NotoSansCJK font when present and then drops font padding.
 */
class NotoSansEditText : EditText {
    constructor(paramContext: Context) : super(paramContext) {
        // Each constructor repeats the same check, so a change to the path must be made in all
        // three.
        val nononoto = File("/system/fonts/NotoSansCJK-Regular.ttc")
        val face = if (nononoto.exists()) Typeface.createFromFile("/system/fonts/NotoSansCJK-Regular.ttc") else null
        if (face != null) {
            typeface = face
            // Padding stays unchanged when the font file is missing.
            includeFontPadding = false
        }
    }

    constructor(paramContext: Context, paramAttributeSet: AttributeSet) : super(paramContext, paramAttributeSet) {
        val nononoto = File("/system/fonts/NotoSansCJK-Regular.ttc")
        val face = if (nononoto.exists()) Typeface.createFromFile("/system/fonts/NotoSansCJK-Regular.ttc") else null
        if (face != null) {
            typeface = face
            includeFontPadding = false
        }
    }

    constructor(paramContext: Context, paramAttributeSet: AttributeSet, paramInt: Int) : super(paramContext, paramAttributeSet, paramInt) {
        val nononoto = File("/system/fonts/NotoSansCJK-Regular.ttc")
        val face = if (nononoto.exists()) Typeface.createFromFile("/system/fonts/NotoSansCJK-Regular.ttc") else null
        if (face != null) {
            typeface = face
            includeFontPadding = false
        }
    }
}
