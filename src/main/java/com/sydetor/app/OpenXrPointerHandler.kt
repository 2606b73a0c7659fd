/*
 * Passes the pointer coordinates and the visible, pressed and devicePlane flags straight to the
 * activity's handleOpenXrPointer, in the same order.
 */
package com.sydetor.app

internal class OpenXrPointerHandler(
    private val activity: BuiltInVrPlayerActivity,
) : Function5<Float, Float, Boolean, Boolean, Boolean, Unit> {
    override fun invoke(x: Float, y: Float, visible: Boolean, pressed: Boolean, devicePlane: Boolean) {
        activity.handleOpenXrPointer(x, y, visible, pressed, devicePlane)
    }
}
