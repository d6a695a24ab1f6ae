/*
 * Keeps a live list of the firm's finished tasks. A snapshot listener on tasks with isDone true
 * handles every change. It refills the shared items list, drops tasks moved to the trash, sorts,
 * and tells the adapter. The registration is removed in onDestroy. Tapping a row opens
 * TaskDetailActivity, and a long press goes through confirmMoveToTrash.
 */
package com.example.workdiary

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

/** The firm's done tasks, newest first: approved ones green, those waiting for approval red. */
class HistoryActivity : AppCompatActivity() {

    private val db = FirebaseFirestore.getInstance()
    /**
     * The adapter holds this same list, so it is cleared and refilled in place rather than
     * replaced.
     */
    private val items = mutableListOf<HistoryItem>()
    /**
     * Stays null when onCreate finishes early for a signed-out user, which the ?. in onDestroy
     * allows for.
     */
    private var registration: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!UserAccess.requireSignedIn(this)) {
            finish()
            return
        }
        setContentView(R.layout.activity_history)
        title = "Historie úkolů"

        val adapter = HistoryAdapter(
            items,
            onClick = { item -> startActivity(Intent(this, TaskDetailActivity::class.java).putExtra("taskId", item.id)) },
            onLongClick = { item -> confirmMoveToTrash(this, db, item.id) }
        )
        val rv = findViewById<RecyclerView>(R.id.rvHistoryTasks)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        registration = CompanyData.collection(db, "tasks")
            .whereEqualTo("isDone", true)
            .addSnapshotListener { snap, _ ->
                if (snap == null) return@addSnapshotListener
                // Errors arrive as a null snapshot and are skipped above, which keeps the last
                // list. Otherwise the whole list is rebuilt from the snapshot.
                items.clear()
                // Only deleted == true is dropped, so a task without the field still shows.
                // Missing texts get Czech placeholders, and a missing timestamp becomes 0.
                snap.documents.filter { it.getBoolean("deleted") != true }.mapTo(items) { doc ->
                    HistoryItem(
                        id = doc.id,
                        text = doc.getString("text") ?: "Úkol",
                        worker = doc.getString("worker") ?: "Neuvedeno",
                        doneBy = doc.getString("doneBy") ?: "Neuvedeno",
                        createdByName = doc.getString("createdByName") ?: "Neuvedeno",
                        reasonForMove = doc.getString("reasonForMove").orEmpty(),
                        date = doc.getString("date") ?: "Bez termínu",
                        taskStatus = doc.getString("taskStatus").orEmpty(),
                        timestamp = doc.getLong("timestamp") ?: 0L
                    )
                }
                // Newest first. A task with timestamp 0 sorts to the end.
                items.sortByDescending { it.timestamp }
                adapter.notifyDataSetChanged()
            }
    }

    override fun onDestroy() {
        registration?.remove()
        super.onDestroy()
    }
}
