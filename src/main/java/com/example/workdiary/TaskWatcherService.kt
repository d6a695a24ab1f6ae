/*
 * Runs as a foreground service that watches Firestore and posts local notifications. On creation
 * it creates the channel, shows the persistent foreground notification, then registers three
 * snapshot listeners, whose handles are kept so onDestroy can remove them. The listener on open
 * tasks notifies only about tasks added after its first snapshot. The stock and deadline listeners
 * rescan every document on each snapshot and rely on notifyOnce, which records shown keys in
 * SharedPreferences so each alert appears once.
 */
package com.example.workdiary

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

class TaskWatcherService : Service() {

    private val db = FirebaseFirestore.getInstance()

    // The first snapshot holds all existing tasks; only later additions are notified.
    private var isFirstLoad = true
    /**
     * Collects every listener handle so that onDestroy can remove them together.
     */
    private val registrations = mutableListOf<ListenerRegistration>()

    override fun onCreate() {
        super.onCreate()
        // Must run before startForeground, because on API 26 and up the foreground notification
        // needs its channel to exist.
        createNotificationChannel()
        startForegroundServiceNotification()
        listenForNewTasks()
        listenForSmartAlerts()
    }

    private fun listenForNewTasks() {

        // Errors and null snapshots are dropped silently, so the listener simply waits for the
        // next snapshot.
        registrations += CompanyData.collection(db, "tasks")
            .whereEqualTo("isDone", false)
            .addSnapshotListener { snapshots, e ->

                if (e != null || snapshots == null) return@addSnapshotListener

                // The first snapshot reports every matching document as ADDED, which is why
                // isFirstLoad suppresses that whole batch.
                for (change in snapshots.documentChanges) {

                    // A document that starts matching isDone == false, such as a reopened task,
                    // also arrives as ADDED and is notified like a new one.
                    if (change.type == DocumentChange.Type.ADDED && !isFirstLoad) {

                        val taskText =
                            change.document.getString("text") ?: ""

                        val worker =
                            change.document.getString("worker") ?: "Neuvedeno"

                        sendTaskNotification(taskText, worker)
                    }
                }

                // Set only after a snapshot is processed, so an error before the first snapshot
                // leaves suppression in place.
                isFirstLoad = false
            }
    }

    private fun sendTaskNotification(taskText: String, workerName: String) {

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // CLEAR_TASK together with NEW_TASK clears any existing activity stack, so the tap always
        // opens a fresh MainActivity.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        // A time-based request code keeps this PendingIntent separate from earlier ones instead of
        // updating a shared one.
        val pendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, "work_diary_channel")

            .setSmallIcon(R.mipmap.ic_launcher)

            .setGroup(NotificationGroups.GROUP_KEY)

            .setContentTitle("Nový úkol pro: $workerName")

            .setContentText(taskText)

            .setContentIntent(pendingIntent)

            .setAutoCancel(true)

            .build()

        // The id comes from the current time, so new-task notifications stack instead of replacing
        // each other.
        notificationManager.notify(
            System.currentTimeMillis().toInt(),
            notification
        )

        NotificationGroups.updateSummary(this)
    }

    private fun startForegroundServiceNotification() {

        val intent = Intent(this, MainActivity::class.java)

        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(
            this,
            "work_diary_channel"
        )

            .setSmallIcon(R.mipmap.ic_launcher)

            .setContentTitle("Deník běží na pozadí")

            .setContentText("Sleduji nové úkoly v reálném čase...")

            .setContentIntent(pendingIntent)

            .build()

        // The fixed id 1001 keeps one persistent notification for as long as the service stays in
        // the foreground.
        startForeground(1001, notification)
    }

    private fun createNotificationChannel() {

        // Channels exist only from API 26, and on older versions the builder ignores the channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val serviceChannel = NotificationChannel(
                "work_diary_channel",
                "Pracovní úkoly",
                NotificationManager.IMPORTANCE_DEFAULT
            )

            val manager =
                getSystemService(Context.NOTIFICATION_SERVICE)
                        as NotificationManager

            manager.createNotificationChannel(serviceChannel)
        }
    }

    private fun listenForSmartAlerts() {

        // Low stock: quantity at or below a positive minimum.
        registrations += CompanyData.collection(db, "shopping")
            .addSnapshotListener { snap, _ ->

                snap?.documents?.forEach { doc ->

                    val qty = doc.getDouble("quantity") ?: return@forEach
                    // Documents without a numeric quantity or minQuantity are skipped.
                    val min = doc.getDouble("minQuantity") ?: return@forEach
                    val item = doc.getString("name") ?: doc.getString("text") ?: "Materiál"

                    if (min > 0 && qty <= min) {
                        // The key includes the quantity, so each new low level alerts once; for
                        // example, quantity 3.0 gives stock_<id>_3.0, and a later drop to 2.0
                        // builds a new key and alerts again.
                        notifyOnce("stock_${doc.id}_${qty}", "📦 Dochází materiál", "$item: $qty (minimum $min)")
                    }
                }
            }

        // Open tasks that are overdue or due within the next 24 hours.
        registrations += CompanyData.collection(db, "tasks")
            .whereEqualTo("isDone", false)
            .addSnapshotListener { snap, _ ->

                val now = System.currentTimeMillis()

                snap?.documents?.forEach { doc ->
                    val due = doc.getLong("dueTimestamp") ?: return@forEach
                    val text = doc.getString("text") ?: "Úkol"

                    // The overdue and soon keys differ, so one task can alert "soon" once and
                    // later "overdue" once, and only when some snapshot arrives after the deadline
                    // passes.
                    if (due < now && doc.getBoolean("deleted") != true) {
                        notifyOnce("overdue_${doc.id}", "⚠️ Úkol po termínu", text)
                    } else if (due <= now + MainActivity.DAY_MILLIS && due >= now + 1L && doc.getBoolean("deleted") != true) {
                        notifyOnce("soon_${doc.id}", "⏰ Termín do 24 hodin", text)
                    }
                }
            }
    }

    // Shows a notification only the first time a given key is seen.
    private fun notifyOnce(key: String, title: String, text: String) {

        // The preferences persist across restarts and are never cleared here, so a key already
        // shown stays suppressed.
        val prefs = getSharedPreferences("smart_alerts", Context.MODE_PRIVATE)

        if (prefs.getBoolean(key, false)) return

        // The key is marked before posting, and apply writes it asynchronously.
        prefs.edit().putBoolean(key, true).apply()

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val intent = Intent(this, MainActivity::class.java)

        // Using the key's hash as the request code and as the notification id gives each alert a
        // stable identity.
        val pendingIntent = PendingIntent.getActivity(
            this,
            key.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, "work_diary_channel")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setGroup(NotificationGroups.GROUP_KEY)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        nm.notify(key.hashCode(), notification)

        NotificationGroups.updateSummary(this)
    }

    override fun onDestroy() {
        // Removing the listeners stops Firestore callbacks from reaching a destroyed service.
        registrations.forEach { it.remove() }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        // If the system kills the service, START_STICKY asks it to recreate the service. onCreate
        // then runs again, resets isFirstLoad and registers the listeners anew.
        return START_STICKY
    }
}
