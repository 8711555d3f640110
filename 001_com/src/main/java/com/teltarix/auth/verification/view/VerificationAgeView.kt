/*
 * Collects a birth date as eight digits shown in separate cells, all fed from one hidden numeric
 * EditText. The text watcher copies each inserted or deleted character into the cell at the same
 * position. It also moves a cursor view beside the next empty cell. The confirm button is enabled
 * only once eight characters are present. setViewData attaches the confirm handler, which passes
 * the typed digits to the listener stored by setActionListener.
 */
package com.teltarix.auth.verification.view

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.teltarix.KGTLogger
import com.teltarix.ui.font.nopadding.NotoSansTextView
import databinding.VerificationAgeViewBinding
import keyboard.KeyboardObserver
import model.AgeViewData
import verification.VerificationContract

class VerificationAgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr), KeyboardObserver.OnVisibilityChangedListener {

    private var listener: VerificationContract.ActionListener? = null
    /**
     * Inflated with attachToParent true, so the layout's children become children of this
     * RelativeLayout; it is declared above init so it already exists when init runs.
     */
    private val binding: VerificationAgeViewBinding = VerificationAgeViewBinding.inflate(LayoutInflater.from(context), this, true)
    private val cellViews = mutableListOf<NotoSansTextView>()

    /**
     * setupCharViews must run first, because updateCursorPosition reads cellViews[0] and the list
     * is empty until the cells are added.
     */
    init {
        setupCharViews()
        updateCursorPosition()
        setupInvisibleEditText()
        disableConfirmButton()
    }

    private fun disableConfirmButton() {
        binding.teltaRixVerificationConfirmButton.isEnabled = false
    }

    private fun updateCursorPosition() {
        // Clears any earlier anchor and aligns the cursor with the first cell; assigning
        // layoutParams back makes the change take effect.
        val params = binding.cursor.layoutParams as LayoutParams
        params.removeRule(ALIGN_LEFT)
        params.addRule(ALIGN_LEFT, cellViews[0].id)
        binding.cursor.layoutParams = params
    }

    private fun setupInvisibleEditText() {
        // The cap of eight characters matches the eight cells, so the watcher's indices stay
        // within cellViews.
        binding.invisibleEditText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(8))
        binding.invisibleEditText.inputType = InputType.TYPE_CLASS_NUMBER
        binding.invisibleEditText.addTextChangedListener(InputTextWatcher())
    }

    private fun setupCharViews() {
        cellViews.addAll(
            listOf(
                binding.char0,
                binding.char1,
                binding.char2,
                binding.char3,
                binding.char4,
                binding.char5,
                binding.char6,
                binding.char7
            )
        )

        for (i in cellViews.indices) {
            // Each cell gets the hint letter at its position: cells 0 to 3 show Y, cells 4 and 5
            // show M, and cells 6 and 7 show D.
            cellViews[i].hint = "YYYYMMDD"[i].toString()
        }
    }

    fun moveCursor(index: Int) {
        // index is the next cell to type into; at 8 every cell is filled, so the cursor is hidden
        // instead of anchored.
        if (index >= 8) {
            binding.cursor.visibility = GONE
        } else {
            binding.cursor.visibility = VISIBLE
            val params = binding.cursor.layoutParams as LayoutParams
            params.removeRule(ALIGN_LEFT)
            params.addRule(ALIGN_LEFT, cellViews[index].id)
            binding.cursor.layoutParams = params
        }
    }

    override fun onKeyboardVisibilityChanged(visibility: Boolean) {
        if (visibility) {
            binding.invisibleEditText.isEdit = true
            // With all eight digits entered there is no empty cell to point at, so the cursor is
            // left as it was.
            if (binding.invisibleEditText.text.length < 8) {
                binding.cursor.visibility = VISIBLE
            }
        } else {
            val text = binding.invisibleEditText.text
            if (text.isEmpty()) { // 값이 없으면 커서 숨김
                binding.cursor.visibility = GONE
                binding.invisibleEditText.isEdit = false
            }
        }
    }

    inner class InputTextWatcher : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            KGTLogger.d("InputTextField", "beforeTextChanged")
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            KGTLogger.d("InputTextField", "onTextChanged $s $start $before $count")
            // A single-character deletion clears that cell and puts the cursor back on it:
            // deleting the fourth digit gives start 3, so cell 3 is cleared. Other change shapes,
            // such as a replacement with before and count both nonzero, update no cells.
            if (before == 1 && count == 0) {
                cellViews[start].text = ""
                moveCursor(start)
            } else if (before == 0 && count >= 1) {
                if (!s.isNullOrEmpty()) {
                    // Copies every inserted character into its cell and leaves the cursor after
                    // the last one. For example, pasting eight digits into an empty field gives
                    // start 0 and count 8, fills cells 0 to 7 and ends with moveCursor(8), which
                    // hides the cursor.
                    for (i in 0 until count) {
                        val index = start + i
                        cellViews[index].text = s[index].toString()
                        moveCursor(index + 1)
                    }
                }
            }
        }

        override fun afterTextChanged(s: Editable?) {
            KGTLogger.d("InputTextField", "afterTextChanged")
            if (s != null) {
                binding.teltaRixVerificationConfirmButton.isEnabled = s.length >= 8
            }
        }
    }

    fun setActionListener(listener: VerificationContract.ActionListener) {
        this.listener = listener
    }

    fun setViewData(viewData: AgeViewData) {
        binding.teltaRixVerificationAgeViewTitle.text = viewData.viewTitle
        binding.teltaRixVerificationAgeViewContent.text = viewData.viewContent
        binding.teltaRixVerificationConfirmButton.text = viewData.confirmButtonText
        binding.teltaRixVerificationConfirmButton.setOnClickListener {
            onConfirmClicked(viewData, binding, it)
        }
    }

    private fun onConfirmClicked(viewData: AgeViewData, binding: VerificationAgeViewBinding, v: View) {
        // The button is disabled only while the listener call runs, then enabled again; the
        // listener receives confirmAction and the raw digit string.
        v.isEnabled = false
        listener?.onAction(viewData.confirmAction, binding.invisibleEditText.text.toString())
        v.isEnabled = true
    }
}
