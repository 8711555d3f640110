/*
 * Provides a Button that switches to the system NotoSansCJK Regular font when that file exists on
 * the device, and then removes the extra font padding. All three constructors repeat the same
 * check after the Button constructor has run.
 */
package com.teltarix.ui.font.nopadding

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.Button
import java.io.File

/**
 * 시스템 NotoSansCJK 폰트가 있으면 적용하고 폰트 패딩을 제거하는 버튼 클래스.
 */
class NotoSansButton : Button {

    constructor(context: Context) : super(context) {
        // If the file is missing, face stays null and the button keeps its default typeface and
        // padding.
        val fontFile = File("/system/fonts/NotoSansCJK-Regular.ttc")
        val face = if (fontFile.exists()) Typeface.createFromFile("/system/fonts/NotoSansCJK-Regular.ttc") else null
        if (face != null) {
            typeface = face
            // Padding is removed only together with the font swap, never on its own.
            includeFontPadding = false
        }
    }

    /**
     * The font is set after the superclass has applied the XML attributes, so it replaces any
     * typeface those attributes chose.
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
