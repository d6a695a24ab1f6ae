/*
 * Each time it fires, it counts the unfinished tasks whose stored date contains today's date and
 * posts one notification with that count when the count is above zero. It then re-arms itself for
 * 8:00 on the next day. onReceive starts the Firestore query and holds the broadcast open with
 * goAsync until the query completes. The next alarm is set without waiting for the query.
 * sendMorningNotification posts into the shared group and then has NotificationGroups refresh the
 * group summary.
 */
package com.example.workdiary

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MorningAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val db = FirebaseFirestore.getInstance()
        // Single-digit days and months get no leading zero, so a stored date written with leading
        // zeros will not match today's string.
        val sdf = SimpleDateFormat("d.M.yyyy", Locale.getDefault())
        val todayStr = sdf.format(Date())
        // No digit may stand right before the date, so today 1.1. does not match 11.1. or 21.1.
        val todayPattern = Regex("(?<!\\d)" + Regex.escape(todayStr))

        // The query is asynchronous; the rescheduling below runs at once and does not wait for it.
        // goAsync keeps the process alive until the query has answered.
        val pending = goAsync()
        CompanyData.collection(db, "tasks")
            .whereEqualTo("isDone", false) // Bereme jen nedokončené úkoly
            .get()
            .addOnSuccessListener { snapshot ->
                var count = 0
                // A null snapshot or an empty result leaves count at 0.
                snapshot?.forEach { doc ->
                    val dateStr = doc.getString("date") ?: ""
                    // A stored value with extra text around the date still counts.
                    if (todayPattern.containsMatchIn(dateStr)) count++
                }

                // With no matching task nothing is posted, and the group summary is not refreshed
                // either.
                if (count > 0) {
                    sendMorningNotification(context, count)
                }
            }
            .addOnCompleteListener { pending?.finish() }


        // Naplánování dalšího budíku na zítřek v 8:00
        try {
            // If any step in this block throws, the exception is dropped and no alarm for the next
            // day is set.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The same target and request code 0 give the same PendingIntent every day, so
            // AlarmManager.set replaces any earlier alarm instead of stacking another one.
            val intent = Intent(context, MorningAlarmReceiver::class.java)

            // Vytvoříme nový požadavek na budík
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE
            )

            // The day is added before the clock fields are set. A run at 8:00:03 therefore targets
            // 8:00:00 on the next day, keeping the current milliseconds.
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            calendar.add(Calendar.DAY_OF_MONTH, 1) // Přidáme 1 den
            calendar.set(Calendar.HOUR_OF_DAY, 8)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)

            // set is inexact on newer Android versions, so the system may deliver the broadcast
            // somewhat after 8:00.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
        } catch (e: Exception) { }
    }

    /**
     * Creating a channel that already exists only updates its name and description, so calling
     * this on every alarm is harmless.
     */
    fun sendMorningNotification(context: Context, count: Int) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("morning_tasks_channel", "Ranní přehled práce", NotificationManager.IMPORTANCE_HIGH)
            channel.description = "Upozornění na úkoly pro aktuální den"
            notificationManager.createNotificationChannel(channel)
        }

        val intent = Intent(context, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(context, "morning_tasks_channel")
            .setGroup(NotificationGroups.GROUP_KEY)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)

            .setContentTitle("Dnešní přehled práce 🛠️")
            .setContentText("Na dnešek máš naplánováno $count úkolů. Klikni pro zobrazení.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // The fixed ID 202 makes each day's notification replace the previous one. The summary is
        // refreshed after it so that the group has a summary alongside it.
        notificationManager.notify(202, notification)
        NotificationGroups.updateSummary(context)
    }
}
