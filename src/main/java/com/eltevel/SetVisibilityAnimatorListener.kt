/*
 * Applies the stored visibility to a view once an animation ends, so the change waits for the
 * animation.
 */
package com.eltevel

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class SetVisibilityAnimatorListener(private val view: View,
                                    private val visibility: Int) : AnimatorListenerAdapter() {

    /**
     * Animator also calls onAnimationEnd after a cancel, so the visibility is applied then too.
     */
    override fun onAnimationEnd(animation: Animator) {
        view.visibility = visibility
    }
}
