/*
 * Updates a StatusRingView on each animation frame. In pulse mode, a value of 0 gives alpha 0.35
 * and scale 1.0, and a value of 1 gives alpha 0.12 and scale 1.025. In the other mode the value
 * becomes the progress directly.
 */
package app.ui

import android.animation.ValueAnimator
import com.priretor.ui.StatusRingView

class RingAnimationListener(
    private val view: StatusRingView,
    private val mode: Int  // 0 animates the pulse, any other value the progress
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (mode) {
            0 -> {
                val value = animation.animatedValue as Float
                view.ringAlpha = (1f - value) * 0.22999999f + 0.12f
                view.scale = 1.0f + 0.025f * value
                view.invalidate()
            }
            else -> {
                view.progress = animation.animatedValue as Float
                view.invalidate()
            }
        }
    }
}
