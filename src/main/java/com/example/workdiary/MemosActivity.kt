/*
 * Shows a shared list of quick memos and keeps it in step with the "memos" collection obtained
 * through CompanyData. Typing text, optionally picking a due date and saving adds a document, and
 * tapping a row asks for confirmation before deleting that document. Neither action edits the list
 * directly: a snapshot listener rebuilds memosList on every snapshot, sorts it by timestamp and
 * refreshes MemosAdapter. For memos added after the first snapshot it also posts a notification.
 * The listener is registered in onCreate and removed in onDestroy.
 */
package com.example.workdiary

import android.app.DatePickerDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QueryDocumentSnapshot

import java.util.ArrayList
import java.util.Calendar

class MemosActivity : AppCompatActivity() {
    private val db = FirebaseFirestore.getInstance()
    /**
     * Holds (document id, display text) pairs; the adapter reads this same instance, so the
     * listener clears and refills it in place instead of replacing it.
     */
    private val memosList = ArrayList<Pair<String, String>>()
    private lateinit var memosAdapter: MemosAdapter
    /**
     * Stays true until the first non-null snapshot has been handled; that snapshot reports every
     * existing memo as ADDED, and that batch must not raise notifications.
     */
    private var isFirstLoad = true
    /**
     * Stays null when onCreate returns early for a signed-out user, hence the safe call in
     * onDestroy.
     */
    private var registration: ListenerRegistration? = null

    private lateinit var etMemo: EditText
    private lateinit var btnAddTaskMemo: Button
    private lateinit var rvMemos: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before any view or listener is set up, so nothing is left to clean up for a
        // signed-out user.
        if (!UserAccess.requireSignedIn(this)) {
            finish()
            return
        }

        val mainLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(UiStyle.dp(this@MemosActivity, 20), UiStyle.dp(this@MemosActivity, 20), UiStyle.dp(this@MemosActivity, 20), UiStyle.dp(this@MemosActivity, 16))
            setBackgroundColor(Color.parseColor(UiStyle.SURFACE))
        }

        val txtTitle = TextView(this).apply {
            text = "Rychlé poznámky 📞"
            textSize = 26f
            setTextColor(Color.parseColor(UiStyle.TEXT))
            setPadding(0, 4, 0, UiStyle.dp(this@MemosActivity, 18))
            gravity = Gravity.START
        }

        // Designový vstup
        etMemo = EditText(this).apply {
            hint = "Napiš poznámku (např. Zavolat na betonárku)..."
            background = GradientDrawable().apply { cornerRadius = 12f; setColor(Color.parseColor(UiStyle.SURFACE)); setStroke(2, Color.parseColor("#E0E0E0")) }
            setPadding(32, 28, 32, 28)
        }

        fun createStyledButton(text: String, colorHex: String): Button {
            val btn = Button(this)
            btn.text = text
            btn.setTextColor(Color.WHITE)
            btn.background = GradientDrawable().apply { cornerRadius = 16f; setColor(Color.parseColor(colorHex)) }
            btn.setPadding(0, 24, 0, 24)
            return btn
        }

        btnAddTaskMemo = createStyledButton("Uložit poznámku", UiStyle.PRIMARY)
        rvMemos = RecyclerView(this).apply { 
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { setMargins(0, 24, 0, 24) }
        }
        val btnBack = createStyledButton("Zpět na úkoly", "#64748B")

        // Each view added with params gets a 16 px bottom margin.
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, 16) }
        mainLayout.addView(txtTitle)
        mainLayout.addView(etMemo, params)
        mainLayout.addView(btnAddTaskMemo, params)
        mainLayout.addView(rvMemos)
        mainLayout.addView(btnBack, params)
        setContentView(mainLayout)

        btnBack.setOnClickListener { finish() }

        // Local var captured by the picker and save lambdas; empty means no due date, and it is
        // stored as is in dueDate.
        var selectedMemoDate = ""
        val btnPickMemoDate = Button(this).apply {
            text = "Přidat termín (nepovinné) 📅"
            setTextColor(Color.parseColor(UiStyle.TEXT_SECONDARY))
            background = GradientDrawable().apply { cornerRadius = 12f; setColor(Color.parseColor("#EDF2F7")) }
            setPadding(0, 16, 0, 16)
        }
        // Inserting at the save button's index puts the date button directly above it; it is added
        // without params, so it gets no bottom margin.
        mainLayout.addView(btnPickMemoDate, mainLayout.indexOfChild(btnAddTaskMemo))

        btnPickMemoDate.setOnClickListener {
            // The dialog opens on the current date.
            val calendar = Calendar.getInstance()
            DatePickerDialog(this, { _, year, month, dayOfMonth ->
                selectedMemoDate = "$dayOfMonth.${month + 1}.$year"
                btnPickMemoDate.text = "Termín do: $selectedMemoDate 📅"
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }

        // Uložení nové poznámky
        btnAddTaskMemo.setOnClickListener {
            val text = etMemo.text.toString().trim()
            // Blank or whitespace-only input is rejected with a toast, and nothing is written.
            if (text.isNotEmpty()) {
                // timestamp is the device clock in milliseconds and is the only sort key the
                // listener uses.
                val memo = hashMapOf("text" to text, "dueDate" to selectedMemoDate, "timestamp" to System.currentTimeMillis())
                CompanyData.collection(db, "memos").add(memo).addOnSuccessListener {
                    // The form is reset only once the add succeeds; the new row reaches the list
                    // through the snapshot listener, not from here.
                    etMemo.text.clear()
                    selectedMemoDate = ""
                    btnPickMemoDate.text = "Přidat termín (nepovinné) 📅"
                    Toast.makeText(this, "Poznámka uložena", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "Napiš nejdřív text poznámky!", Toast.LENGTH_SHORT).show()
            }
        }

        rvMemos.layoutManager = LinearLayoutManager(this)
        // The adapter hands back the Firestore document id of the tapped row; after a confirmed
        // delete, the row disappears only when the listener sees the change.
        memosAdapter = MemosAdapter(memosList) { id ->
            AlertDialog.Builder(this)
                .setTitle("Vyřízeno? ✔")
                .setMessage("Chceš tuto poznámku trvale smazat?")
                .setPositiveButton("Ano, smazat") { _, _ ->
                    CompanyData.collection(db, "memos").document(id).delete()
                        .addOnSuccessListener { Toast.makeText(this, "Vymazáno", Toast.LENGTH_SHORT).show() }
                }
                .setNegativeButton("Ne", null)
                .show()
        }
        rvMemos.adapter = memosAdapter

        registration = CompanyData.collection(db, "memos").addSnapshotListener { snapshots, _ ->
            if (snapshots == null) return@addSnapshotListener

            // 🚀 CHYTRÉ NOTIFIKACE
            if (!isFirstLoad) {
                // Only ADDED changes notify; modifications and removals are skipped. A missing
                // text falls back to a default label and a missing date to empty.
                for (dc in snapshots.documentChanges) {
                    if (dc.type == DocumentChange.Type.ADDED) {
                        val freshText = dc.document.getString("text") ?: "Nová poznámka"
                        val freshDate = dc.document.getString("dueDate") ?: ""
                        val finalBody = if (freshDate.isNotEmpty()) "$freshText (Termín do: $freshDate)" else freshText
                        sendMemoLiveNotification("Nová rychlá poznámka! 📞", finalBody)
                    }
                }
            }
            isFirstLoad = false

            // Copies the snapshot into a list so it can be sorted ascending by timestamp;
            // documents without a timestamp count as 0 and come first.
            val sorted = ArrayList<QueryDocumentSnapshot>().apply { for (doc in snapshots) add(doc) }
            if (sorted.size > 1) sorted.sortBy { it.getLong("timestamp") ?: 0L }

            // The whole list is rebuilt on every snapshot, which is why a full
            // notifyDataSetChanged is used instead of item-level updates.
            memosList.clear()
            for (doc in sorted) {
                val text = doc.getString("text") ?: ""
                val date = doc.getString("dueDate") ?: ""
                // With a due date the row has two lines, the second being the hourglass and
                // "Termín do:" plus the stored date; without one, only the text line is shown.
                val displayStr = if (date.isNotEmpty()) "📞 $text\n⏳ Termín do: $date" else "📞 $text"
                memosList.add(Pair(doc.id, displayStr))
            }
            memosAdapter.notifyDataSetChanged()
        }
    }

    override fun onDestroy() {
        registration?.remove()
        super.onDestroy()
    }

    // Pomocná funkce pro upozornění na novou poznámku
    private fun sendMemoLiveNotification(title: String, text: String) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O; creating a channel whose id already
        // exists leaves it as it is, so repeating this on every call changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("memos_live_channel", "Rychlé poznámky hovorů", NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }
        val intent = Intent(this, MemosActivity::class.java)
        // The millisecond clock truncated to Int serves as the request code and, below, as the
        // notification id, so each memo gets its own notification instead of replacing the
        // previous one; FLAG_IMMUTABLE is required from Android 12.
        val pendingIntent = PendingIntent.getActivity(this, System.currentTimeMillis().toInt(), intent, PendingIntent.FLAG_IMMUTABLE)

        // Tapping the notification opens this activity and dismisses the notification; setGroup
        // files it under NotificationGroups.GROUP_KEY, whose summary is refreshed right after
        // posting.
        val notif = NotificationCompat.Builder(this, "memos_live_channel")
            .setGroup(NotificationGroups.GROUP_KEY)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        notificationManager.notify(System.currentTimeMillis().toInt(), notif)
        NotificationGroups.updateSummary(this)
    }
}
