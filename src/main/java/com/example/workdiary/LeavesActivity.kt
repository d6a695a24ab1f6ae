/*
 * Lets anyone in the firm file a leave request and shows all the firm's leaves live, ordered by
 * first day. A request is built from a name and a day range typed as text. It is saved as pending,
 * with times that frame the whole range. Tapping an entry calls manageLeave, which checks the
 * manager role before offering approve or delete; the snapshot listener then redraws the list. The
 * listener is removed in onDestroy.
 */
package com.example.workdiary

import android.os.Bundle
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

/**
 * Leave requests: a worker asks for days off, the manager approves or deletes them. An approved
 * leave makes the new-task dialog warn about a collision.
 */
class LeavesActivity : AppCompatActivity() {

    private val db = FirebaseFirestore.getInstance()
    /**
     * Each entry holds the leave id, the ready display text and the raw status, in that order. The
     * adapter gets this same list.
     */
    private val leaves = mutableListOf<Triple<String, String, String>>()
    private var registration: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!UserAccess.requireSignedIn(this)) {
            finish()
            return
        }
        setContentView(R.layout.activity_leaves)
        title = "Dovolená a volno"

        val etName = findViewById<EditText>(R.id.etLeaveName)
        val etDays = findViewById<EditText>(R.id.etLeaveDays)
        findViewById<MaterialButton>(R.id.btnLeaveBack).setOnClickListener { finish() }
        findViewById<MaterialButton>(R.id.btnAddLeave).setOnClickListener {
            val name = etName.text.toString().trim()
            // "5.3.2026 - 7.3.2026", or one day alone.
            val days = etDays.text.toString().split("-", "–").map { it.trim() }
            // Example: "5.3.2026 - 7.3.2026" gives from 5.3.2026 and to 7.3.2026. "5.3.2026" alone
            // gives the same day for both, since first and last are then one element.
            val from = days.first()
            val to = days.last()
            // The request is rejected in any of these cases: a blank name, three or more parts, or
            // a first day that does not parse (0). It is also rejected when the last day is
            // unparsable or earlier, since 0 or a smaller time falls below the first day's.
            if (name.isBlank() || days.size > 2 || calendarTime(from) == 0L || calendarTime(to) < calendarTime(from)) {
                Toast.makeText(this, "Vyplň jméno a dny ve tvaru 5.3.2026 - 7.3.2026", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The first day counts from its start and the last to its end, so a task at any hour
            // of them collides.
            CompanyData.collection(db, "leaves").add(
                mapOf(
                    "worker" to name,
                    "dateFrom" to "$from v 00:00",
                    "dateTo" to "$to v 23:59",
                    "status" to "pending",
                    "timestamp" to System.currentTimeMillis()
                )
            )
            // Only the days field is cleared, and the name stays for the next request. The add is
            // not awaited, so this toast shows before the write is confirmed.
            etDays.setText("")
            Toast.makeText(this, "Žádost o volno odeslána", Toast.LENGTH_SHORT).show()
        }

        val adapter = SimpleLeavesAdapter(leaves) { id -> manageLeave(id) }
        val rv = findViewById<RecyclerView>(R.id.rvLeaves)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        registration = CompanyData.collection(db, "leaves").addSnapshotListener { snap, _ ->
            if (snap == null) return@addSnapshotListener
            leaves.clear()
            // Entries are ordered by the parsed dateFrom. It is stored as "d.M.yyyy v 00:00",
            // which parses with the full date-time pattern. A missing status is shown as pending.
            snap.documents.sortedBy { calendarTime(it.getString("dateFrom").orEmpty()) }.mapTo(leaves) { doc ->
                val status = doc.getString("status") ?: "pending"
                val state = if (status == "approved") "✅ Schváleno" else "⏳ Čeká na schválení"
                // Cutting at " v " drops the stored time, e.g. "5.3.2026 v 00:00" shows as
                // 5.3.2026.
                val from = doc.getString("dateFrom").orEmpty().substringBefore(" v ")
                val to = doc.getString("dateTo").orEmpty().substringBefore(" v ")
                Triple(doc.id, "🏖️ ${doc.getString("worker").orEmpty()}\n📅 $from – $to\n$state", status)
            }
            adapter.notifyDataSetChanged()
        }
    }

    override fun onDestroy() {
        registration?.remove()
        super.onDestroy()
    }

    /**
     * Every user can tap an entry. The role check happens here, so a non-manager only gets a
     * toast.
     */
    private fun manageLeave(id: String) {
        UserAccess.isManager(this) { manager ->
            if (!manager) {
                Toast.makeText(this, "Volno schvaluje vedoucí", Toast.LENGTH_SHORT).show()
                return@isManager
            }
            MaterialAlertDialogBuilder(this)
                .setTitle("Žádost o volno")
                .setItems(arrayOf("✅ Schválit", "🗑 Smazat")) { _, which ->
                    val leave = CompanyData.collection(db, "leaves").document(id)
                    // Index 0 is Schválit and sets status approved. Any other choice deletes the
                    // leave document.
                    if (which == 0) leave.update("status", "approved") else leave.delete()
                }
                .show()
        }
    }
}
