package keyboard

object KeyboardObserver {
    /** Told when the soft keyboard shows (true) or hides (false). */
    interface OnVisibilityChangedListener {
        fun onKeyboardVisibilityChanged(visibility: Boolean)
    }
}
