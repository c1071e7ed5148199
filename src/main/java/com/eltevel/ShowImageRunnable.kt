/*
 * Wraps a show call on an image view in a Runnable that can run later.
 */
package com.eltevel

import android.widget.ImageView
import com.eltevel.core.extensions.show

class ShowImageRunnable(private val imageViewComplete: ImageView) : Runnable {
    override fun run() {
        imageViewComplete.show()
    }
}
