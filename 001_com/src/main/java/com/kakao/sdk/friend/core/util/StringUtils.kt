/*
 * Masks nicknames by user-perceived characters rather than by chars, so an emoji or a combined
 * letter counts as one, and trims zero-width characters from the ends of strings.
 */
package com.kakao.sdk.friend.core.util

import java.text.BreakIterator

object StringUtils {
    // \u2060 Word Joiner
    private const val WJ = '\u2060'

    // \u180E Mongolian Vowel Separator
    private const val MVS = '\u180E'

    // \u200B Zero Width Space(ZWSP)
    private const val ZWSP = '\u200b'

    // \u200C Zero Width Non-Joiner(ZWNJ)
    private const val ZWNJ = '\u200c'

    // \u200D Zero Width Joiner(ZWJ)
    private const val ZWJ = '\u200d'

    /**
     * trimZeroWidthChars removes these only at the ends, and ones inside the string stay.
     */
    private val ZERO_WIDTH_CHARS = charArrayOf(
        WJ, MVS, ZWSP, ZWNJ, ZWJ
    )

    /**
     * Keeps the first code point at each grapheme boundary, giving one entry per grapheme.
     */
    private fun getParsedString(string: String): MutableList<String> {
        val iterator = BreakIterator.getCharacterInstance()
        iterator.setText(string)
        val first = iterator.current()
        val list = mutableListOf(String(Character.toChars(string.codePointAt(first))))
        while (iterator.next() != BreakIterator.DONE && iterator.current() < string.length) {
            list.add(String(Character.toChars(string.codePointAt(iterator.current()))))
        }
        return list
    }

    /**
     * Counts the boundaries after the start, which equals the grapheme count; an empty string
     * gives 0.
     */
    private fun graphemeLength(text: String): Int {
        val iterator = BreakIterator.getCharacterInstance()
        iterator.setText(text)
        var count = 0
        while (iterator.next() != BreakIterator.DONE) {
            count++
        }
        return count
    }

    fun maskNickname(nickname: String): String {
        val length = graphemeLength(nickname)
        // Names of zero or one grapheme return unchanged, so getParsedString is never reached with
        // an empty string.
        if (length <= 1) return nickname

        val splitList = getParsedString(nickname)
        if (length == 3) return "${splitList[0]}*${splitList[2]}"

        return StringBuilder().apply {
            for (idx in 0 until length) {
                // The first length/2 graphemes stay and the rest become asterisks: "abcde" gives
                // "ab***" and "ab" gives "a*", while three graphemes such as "abc" give "a*c"
                // above.
                if (idx < length / 2) {
                    append(splitList[idx])
                } else {
                    append("*")
                }
            }
        }.toString()
    }

    /**
     * Trims zero-width characters from both ends.
     */
    internal fun String.trimZeroWidthChars() = trim(*ZERO_WIDTH_CHARS)
}
