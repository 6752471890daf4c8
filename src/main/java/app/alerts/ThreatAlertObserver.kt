package app.alerts

import A.k_2
import A.l_2
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.lifecycle.F_2
import com.priretor.models.DetectionSnapshot
import com.priretor.models.ThreatLevel
import com.priretor.service.DetectionService
import com.priretor.ui.MainActivity

class ThreatAlertObserver(val service: DetectionService) : F_2<DetectionSnapshot> {
    override fun a(value: DetectionSnapshot) {
        val snapshot = value
        val level = snapshot.threatLevel
        
        // Update notification
        val mn = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Id 1001 is refreshed on every snapshot at any level; the alert uses 2001 so it never
        // replaces it.
        mn.notify(1001, service.buildNotification(level, snapshot))

        // Fire alert for threats at or above SUSPICIOUS
        if (snapshot.threatLevel.ordinal >= ThreatLevel.SUSPICIOUS.ordinal) {
            val now = System.currentTimeMillis()
            val levelIncreased = snapshot.threatLevel.ordinal > service.threatLevel.ordinal
            // At an unchanged level the alert repeats only after 300,000 ms (5 minutes); a higher
            // level alerts at once.
            val timeExpired = now - service.lastEventTime > 300_000L

            if (levelIncreased || timeExpired) {
                // Only CRITICAL gets the high-confidence text; every other level at or above
                // SUSPICIOUS gets the suspicious wording.
                val isHigh = level == ThreatLevel.CRITICAL
                val title  = if (isHigh)
                    "⛔ IMSI CATCHER DETECTED"
                else
                    "⚠ SUSPICIOUS ACTIVITY"
                val body   = if (isHigh)
                    "High-confidence detection. Your connection may be intercepted."
                else
                    "Multiple cellular anomalies correlated. Monitoring closely."

                val openIntent = PendingIntent.getActivity(
                    service, 0,
                    Intent(service, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                val builder = l_2(service, "imsi_detector_alerts")
                builder.o.icon = 2131165374
                builder.e = l_2.b(title)
                builder.f = l_2.b(body)
                val style = k_2(0, false)
                style.d = l_2.b(body)
                builder.d(style)
                builder.h = 1
                builder.g = openIntent
                builder.c(16)
                val n: Notification = builder.a()
                val mn2 = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                mn2.notify(2001, n)

                // Level and time are stored only when an alert fires, so the 5-minute window
                // counts from the last alert.
                service.threatLevel = snapshot.threatLevel
                service.lastEventTime = now
            }
        }

        if (snapshot.threatLevel.ordinal < ThreatLevel.SUSPICIOUS.ordinal)
            // Below SUSPICIOUS the stored level is reset, so the next SUSPICIOUS or CRITICAL
            // reading is compared against NORMAL.
            service.threatLevel = ThreatLevel.NORMAL
    }
}
