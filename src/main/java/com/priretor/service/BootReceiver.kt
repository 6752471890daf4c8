/*
 * Starts DetectionService as a foreground service when the boot-completed broadcast arrives; any
 * other action delivered to this receiver is ignored.
 */
package com.priretor.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            startDetectionService(context)
        }
    }

    private fun startDetectionService(context: Context) {
        val serviceIntent = Intent(context, DetectionService::class.java)
        context.startForegroundService(serviceIntent)
    }
}
