/*
 * Animates a CircularProgressBar from 1 to 100 as the animation runs, with duration and
 * interpolation taken from the inherited Animation settings.
 */
package com.belsaro.helpers

import android.view.animation.Animation
import android.view.animation.Transformation
import com.budiyev.android.circularprogressbar.CircularProgressBar

class ProgressAnimation(private val progressBar: CircularProgressBar) : Animation() {
    private val startValue = 1F
    private val endValue = 100F

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        super.applyTransformation(interpolatedTime, t)
        // Maps 0..1 linearly onto 1..100, so at interpolatedTime 0.5 the progress is 1 + 99 × 0.5
        // = 50.5.
        progressBar.setProgress(startValue + (endValue - startValue) * interpolatedTime)
    }
}
