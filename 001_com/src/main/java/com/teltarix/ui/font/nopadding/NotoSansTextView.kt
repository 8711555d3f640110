package com.teltarix.ui.font.nopadding

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import java.io.File

/**
 * TextView with the same rule: apply the system NotoSansCJK face if the file exists, else keep
 * defaults.
 */
class NotoSansTextView : TextView {
    constructor(paramContext: Context) : super(paramContext) {
        val nononoto = File("/system/fonts/NotoSansCJK-Regular.ttc")
        val face = if (nononoto.exists()) Typeface.createFromFile("/system/fonts/NotoSansCJK-Regular.ttc") else null
        if (face != null) {
            typeface = face
            // Font padding is cleared only after the CJK face was applied.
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

    /**
     * paramInt is handed to TextView unchanged before the font setup runs.
     */
    constructor(paramContext: Context, paramAttributeSet: AttributeSet, paramInt: Int) : super(paramContext, paramAttributeSet, paramInt) {
        val nononoto = File("/system/fonts/NotoSansCJK-Regular.ttc")
        val face = if (nononoto.exists()) Typeface.createFromFile("/system/fonts/NotoSansCJK-Regular.ttc") else null
        if (face != null) {
            typeface = face
            includeFontPadding = false
        }
    }
}
