/*
 * Provides an EditText that uses the system NotoSansCJK Regular font when the file exists and then
 * removes the extra font padding. Each constructor does the same check after the EditText
 * constructor returns.
 */
package com.teltarix.ui.font.nopadding

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.EditText
import java.io.File

class NotoSansEditText : EditText {
    constructor(context: Context) : super(context) {
        val fontFile = File("/system/fonts/NotoSansCJK-Regular.ttc")
        // A missing file leaves face null, so the field keeps its default font and padding.
        val face = if (fontFile.exists()) Typeface.createFromFile("/system/fonts/NotoSansCJK-Regular.ttc") else null
        if (face != null) {
            typeface = face
            includeFontPadding = false
        }
    }

    /**
     * Runs after the XML attributes are applied, so a found font overrides a typeface set in the
     * layout.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val fontFile = File("/system/fonts/NotoSansCJK-Regular.ttc")
        val face = if (fontFile.exists()) Typeface.createFromFile("/system/fonts/NotoSansCJK-Regular.ttc") else null
        if (face != null) {
            typeface = face
            includeFontPadding = false
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val fontFile = File("/system/fonts/NotoSansCJK-Regular.ttc")
        val face = if (fontFile.exists()) Typeface.createFromFile("/system/fonts/NotoSansCJK-Regular.ttc") else null
        if (face != null) {
            typeface = face
            includeFontPadding = false
        }
    }
}
