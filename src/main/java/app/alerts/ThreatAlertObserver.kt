/*
 * Turns each detection snapshot into notifications for the running DetectionService. Every
 * snapshot refreshes the status notification with id 1001. Snapshots at SUSPICIOUS or above may
 * also post a high-priority alert with id 2001 that opens MainActivity. The service's threatLevel
 * and lastEventTime act as shared throttling state: an alert fires only when the level rises above
 * the stored one or more than five minutes have passed, and both are updated only when it fires.
 */
package app.alerts

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Observer
import com.priretor.R
import com.priretor.models.DetectionSnapshot
import com.priretor.models.ThreatLevel
import com.priretor.service.DetectionService
import com.priretor.ui.MainActivity

class ThreatAlertObserver(val service: DetectionService) : Observer<DetectionSnapshot> {
    override fun onChanged(value: DetectionSnapshot) {
        val snapshot = value
        val level = snapshot.threatLevel
        
        // Update notification
        val mn = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This is posted for every snapshot, so the status notification tracks the latest level
        // even when no alert follows.
        mn.notify(1001, service.buildNotification(level, snapshot))

        // Fire alert for threats at or above SUSPICIOUS
        if (snapshot.threatLevel.ordinal >= ThreatLevel.SUSPICIOUS.ordinal) {
            val now = System.currentTimeMillis()
            // Levels are compared by enum ordinal, so their ordering follows ThreatLevel's
            // declaration order.
            val levelIncreased = snapshot.threatLevel.ordinal > service.threatLevel.ordinal
            // 300_000 ms is five minutes since the last alert was posted.
            val timeExpired = now - service.lastEventTime > 300_000L

            if (levelIncreased || timeExpired) {
                // Only CRITICAL gets the detection wording; any other level at or above SUSPICIOUS
                // gets the suspicious-activity text.
                val isHigh = level == ThreatLevel.CRITICAL
                val title  = if (isHigh)
                    "⛔ IMSI CATCHER DETECTED"
                else
                    "⚠ SUSPICIOUS ACTIVITY"
                val body   = if (isHigh)
                    "High-confidence detection. Your connection may be intercepted."
                else
                    "Multiple cellular anomalies correlated. Monitoring closely."

                // Request code 0 with FLAG_UPDATE_CURRENT makes every alert reuse and refresh the
                // same PendingIntent.
                val openIntent = PendingIntent.getActivity(
                    service, 0,
                    Intent(service, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                // On Android 8 and above the notification only shows if a channel with this id
                // exists.
                val builder = NotificationCompat.Builder(service, "imsi_detector_alerts")
                builder.setSmallIcon(R.drawable.ic_shield_warning)
                builder.setContentTitle(title)
                builder.setContentText(body)
                val style = NotificationCompat.BigTextStyle()
                style.bigText(body)
                builder.setStyle(style)
                builder.priority = NotificationCompat.PRIORITY_HIGH
                builder.setContentIntent(openIntent)
                builder.setAutoCancel(true)
                val n: Notification = builder.build()
                val mn2 = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // This id differs from the status notification's, so the two never replace each
                // other, while a later alert replaces this one.
                mn2.notify(2001, n)

                // Recording level and time here is what suppresses repeats of the same level
                // within five minutes.
                service.threatLevel = snapshot.threatLevel
                service.lastEventTime = now
            }
        }

        // The stored level resets to NORMAL, not the snapshot's level, so the next snapshot above
        // NORMAL counts as an increase and alerts at once; lastEventTime is kept.
        if (snapshot.threatLevel.ordinal < ThreatLevel.SUSPICIOUS.ordinal)
            service.threatLevel = ThreatLevel.NORMAL
    }
}
