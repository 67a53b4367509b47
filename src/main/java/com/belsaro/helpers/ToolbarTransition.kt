/*
 * Exposes the internal toolbar transition factory as a plain function value.
 */
package com.belsaro.helpers

import android.view.View

val toolbarTransition: (View) -> ((View, Boolean) -> Unit) = ToolbarTransitionFactory
