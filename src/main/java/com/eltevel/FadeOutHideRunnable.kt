/*
 * Fades an image view to transparent over one second after a half-second delay, speeding up, and
 * calls hide only when the animation ends, so the view disappears after it is already invisible.
 */
package com.eltevel

import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import com.eltevel.core.extensions.hide

class FadeOutHideRunnable(private val imageViewComplete: ImageView) : Runnable {
    override fun run() {
        // Fade the image view out, then hide it
        imageViewComplete.animate()
                .alpha(0f)
                .setDuration(1000)
                .setStartDelay(500)
                .setInterpolator(AccelerateInterpolator())
                .withEndAction { imageViewComplete.hide() }
                .start()
    }
}
