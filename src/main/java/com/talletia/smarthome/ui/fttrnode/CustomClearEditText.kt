/*
 * A text watcher shows or hides the clear icon in the end slot on each text change. The touch
 * handler empties the text when an up event lands in that slot's area, and the emptying fires the
 * watcher again, which hides the icon.
 */
package com.talletia.smarthome.ui.fttrnode

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.talletia.smarthome.R

/** An input field with a clear mark at its end while it holds text; tapping the mark empties it. */
class CustomClearEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    /**
     * Bounds must be set because setCompoundDrawables, unlike the intrinsic-bounds variant, draws
     * with the drawable's own bounds. A missing drawable fails construction at the !! check.
     */
    private val clearIcon = ContextCompat.getDrawable(context, R.drawable.shell_clear_input)!!.apply {
        setBounds(0, 0, intrinsicWidth, intrinsicHeight)
    }

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs for every change, whether typed or set in code, so the icon follows the
                // text.
                showClearIcon(!s.isNullOrEmpty())
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun showClearIcon(show: Boolean) {
        val drawables = compoundDrawables
        // Index 2 is the right-hand slot; the other three drawables are kept as they were.
        setCompoundDrawables(drawables[0], drawables[1], if (show) clearIcon else null, drawables[3])
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The hit area is the right padding, which holds the icon. With width 600 and
        // totalPaddingRight 80, an up event at x 520 or more clears the text and is consumed.
        if (event.action == MotionEvent.ACTION_UP && compoundDrawables[2] != null &&
            event.x >= width - totalPaddingRight
        ) {
            setText("")
            return true
        }
        return super.onTouchEvent(event)
    }
}
