package app.ui

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import com.priretor.ui.StatusRingView

class ColorAnimationListener(
    private val ringView: StatusRingView,
    private val evaluator: ArgbEvaluator,
    private val primaryTarget: Int,
    private val fillTarget: Int
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val t = animation.animatedValue as Float
        // Each frame blends from the view's current colour rather than a fixed start. At t = 1
        // primaryColor reaches primaryTarget and fillColor reaches fillTarget.
        ringView.primaryColor = evaluator.evaluate(t, ringView.primaryColor, primaryTarget) as Int
        ringView.fillColor = evaluator.evaluate(t, ringView.fillColor, fillTarget) as Int
        ringView.invalidate()
    }
}
