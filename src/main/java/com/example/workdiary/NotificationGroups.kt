/*
 * Posts one group-summary notification for every notification tagged with GROUP_KEY, so the system
 * folds them under it. Callers post their own grouped notification first and then call
 * updateSummary. The summary uses its own channel and the fixed SUMMARY_ID, so repeated calls
 * replace it instead of adding more.
 */
package com.example.workdiary

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

object NotificationGroups {
    const val GROUP_KEY = "workdiary_alerts_v2"
    const val SUMMARY_ID = 1100
    const val SUMMARY_CHANNEL = "workdiary_summary_channel"

    fun updateSummary(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                SUMMARY_CHANNEL,
                "Souhrn upozornění",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            nm.createNotificationChannel(channel)
        }

        val intent = Intent(context, MainActivity::class.java)
        // Request code SUMMARY_ID keeps this PendingIntent separate from the request-code-0 one
        // for the same activity. FLAG_UPDATE_CURRENT refreshes it in place.
        val pendingIntent = PendingIntent.getActivity(
            context,
            SUMMARY_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val summary = NotificationCompat.Builder(context, SUMMARY_CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("WorkDiary")
            .setContentText("Upozornění jsou seskupena")
            .setGroup(GROUP_KEY)
            .setGroupSummary(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
            .setAutoCancel(false)
            .build()

        nm.notify(SUMMARY_ID, summary)
    }
}
