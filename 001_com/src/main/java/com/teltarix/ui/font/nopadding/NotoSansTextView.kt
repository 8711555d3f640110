/*
 * Provides a TextView that swaps to the system NotoSansCJK Regular font whenever that file is
 * present and then turns off the extra font padding. Every constructor repeats the same check once
 * the TextView constructor has finished.
 */
package com.teltarix.ui.font.nopadding

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import java.io.File

class NotoSansTextView : TextView {
    constructor(context: Context) : super(context) {
        val fontFile = File("/system/fonts/NotoSansCJK-Regular.ttc")
        // Without the file, face is null and nothing changes.
        val face = if (fontFile.exists()) Typeface.createFromFile("/system/fonts/NotoSansCJK-Regular.ttc") else null
        if (face != null) {
            typeface = face
            // Padding is dropped only when the font was actually applied.
            includeFontPadding = false
        }
    }

    /**
     * The XML attributes are handled first by TextView, so a found font replaces any typeface they
     * set.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val fontFile = File("/system/fonts/NotoSansCJK-Regular.ttc")
        val face = if (fontFile.exists()) Typeface.createFromFile("/system/fonts/NotoSansCJK-Regular.ttc") else null
        if (face != null) {
            typeface = face
            includeFontPadding = false
        }
    }

    /**
     * defStyleAttr is handed to TextView unchanged before the font setup runs.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val fontFile = File("/system/fonts/NotoSansCJK-Regular.ttc")
        val face = if (fontFile.exists()) Typeface.createFromFile("/system/fonts/NotoSansCJK-Regular.ttc") else null
        if (face != null) {
            typeface = face
            includeFontPadding = false
        }
    }
}
