/*
 * Fades a view to full opacity over one second after a half-second delay, speeding up as it goes.
 */
package com.eltevel

import android.view.View
import android.view.animation.AccelerateInterpolator

class FadeInRunnable(private val view: View) : Runnable {
    override fun run() {
        view.animate()
            .alpha(1f)
            .setDuration(1000)
            .setStartDelay(500)
            .setInterpolator(AccelerateInterpolator())
            .start()
    }
}
