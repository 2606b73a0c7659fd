/*
 * Forwards each OpenXR control code unchanged to the activity's handleOpenXrControl.
 */
package com.sydetor.app

internal class OpenXrControlHandler(
    private val activity: BuiltInVrPlayerActivity,
) : Function1<Int, Unit> {
    override fun invoke(control: Int) {
        activity.handleOpenXrControl(control)
    }
}
