/*
 * Holds the USB permission broadcast action, and its receiver does nothing with incoming intents.
 */
package com.sydetor.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class UsbPermissionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}

    companion object {
        const val ACTION = "com.sydetor.app.USB_PERMISSION"
    }
}
