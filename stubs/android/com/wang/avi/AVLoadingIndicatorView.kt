// Stand-in for AVLoadingIndicatorView (com.wang.avi), which no registry here serves: a plain
// indeterminate ProgressBar that fades in and out.
package com.wang.avi

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar

class AVLoadingIndicatorView(context: Context, attrs: AttributeSet? = null) : ProgressBar(context, attrs) {
    fun smoothToShow() {
        visibility = View.VISIBLE
        animate().alpha(1f).start()
    }

    fun smoothToHide() {
        animate().alpha(0f).withEndAction { visibility = View.GONE }.start()
    }
}
