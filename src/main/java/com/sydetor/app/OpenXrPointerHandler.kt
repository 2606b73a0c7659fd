/*
 * Passes the pointer coordinates and the multi, allControllers and split flags straight to the
 * activity's handleOpenXrPointer, in the same order.
 */
package com.sydetor.app

internal class OpenXrPointerHandler(
    private val activity: BuiltInVrPlayerActivity,
) : Function5<Float, Float, Boolean, Boolean, Boolean, Unit> {
    override fun invoke(x: Float, y: Float, multi: Boolean, allControllers: Boolean, split: Boolean) {
        activity.handleOpenXrPointer(x, y, multi, allControllers, split)
    }
}
