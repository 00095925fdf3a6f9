// Stand-in for Material's Snackbar (Material's resources can't be linked by Debian's aapt): a bar
// with the text and an action at the bottom of the given view's screen, gone after its duration
// or when the action runs.
package com.google.android.material.snackbar

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class Snackbar private constructor(private val parent: ViewGroup, text: CharSequence, private val duration: Int) {

    private val bar = LinearLayout(parent.context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(32, 16, 16, 16)
    }
    private val message = TextView(parent.context).apply {
        this.text = text
        setTextColor(0xFFFFFFFF.toInt())
    }
    private val action = Button(parent.context).apply { visibility = View.GONE }

    init {
        bar.setBackgroundColor(0xFF323232.toInt())
        bar.addView(message, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(action)
    }

    fun setAction(text: CharSequence, listener: View.OnClickListener): Snackbar {
        action.text = text
        action.visibility = View.VISIBLE
        action.setOnClickListener {
            listener.onClick(it)
            dismiss()
        }
        return this
    }

    fun setActionTextColor(color: Int): Snackbar {
        action.setTextColor(color)
        return this
    }

    fun setBackgroundTint(color: Int): Snackbar {
        bar.setBackgroundColor(color)
        return this
    }

    fun show() {
        parent.addView(
            bar,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
        )
        if (duration != LENGTH_INDEFINITE) {
            bar.postDelayed({ dismiss() }, if (duration == LENGTH_SHORT) 1500L else 2750L)
        }
    }

    private fun dismiss() {
        parent.removeView(bar)
    }

    companion object {
        const val LENGTH_INDEFINITE = -2
        const val LENGTH_SHORT = -1
        const val LENGTH_LONG = 0

        /** The bar goes on the screen's content frame above the view, else its root. */
        @JvmStatic
        fun make(view: View, text: CharSequence, duration: Int): Snackbar {
            var parent: View = view
            while (parent.id != android.R.id.content && parent.parent is View) parent = parent.parent as View
            return Snackbar(parent as ViewGroup, text, duration)
        }
    }
}
