/*
 * Builds a (View, Boolean) callback that repositions a toolbar inside a ConstraintLayout. Each
 * call clones the layout's constraints, replaces the toolbar's vertical anchor according to the
 * flag and applies them. It then starts a ChangeBounds transition on the layout.
 */
package com.belsaro.helpers

import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.belsaro.R

internal object ToolbarTransitionFactory : (View) -> ((View, Boolean) -> Unit) {

    override fun invoke(listView: View): ((View, Boolean) -> Unit) {

        // The view argument is ignored; the callback's type matches setupClearButton's
        // onFocusChange parameter.
        return { _, hideToolbar ->
            val newConstraintSet = ConstraintSet()
            // The cast throws ClassCastException unless listView is a ConstraintLayout.
            newConstraintSet.clone(listView as ConstraintLayout)
            // Both vertical constraints are cleared so that only the one connected below applies.
            newConstraintSet.clear(R.id.toolbarConstraintLayout, ConstraintSet.TOP)
            newConstraintSet.clear(R.id.toolbarConstraintLayout, ConstraintSet.BOTTOM)
            // Hidden: the toolbar's bottom sits on the list's top; shown: top edges aligned
            if (hideToolbar) {
                newConstraintSet.connect(
                    R.id.toolbarConstraintLayout,
                    ConstraintSet.BOTTOM,
                    listView.id,
                    ConstraintSet.TOP,
                    0
                )
            } else {
                newConstraintSet.connect(
                    R.id.toolbarConstraintLayout,
                    ConstraintSet.TOP,
                    listView.id,
                    ConstraintSet.TOP,
                    0
                )
            }
            newConstraintSet.applyTo(listView)
            val transition = ChangeBounds()
            TransitionManager.beginDelayedTransition(listView, transition)
        }
    }
}
