/*
 * Shows the company's suggestions as a live list, lets any signed-in user submit one, and gives
 * managers status actions on a long press. onCreate stops early unless UserAccess.requireSignedIn
 * passes, builds the layout in code, then calls load(). load() attaches a Firestore snapshot
 * listener to the company-scoped "suggestions" collection obtained through CompanyData. The
 * registration is kept in a field and removed in onDestroy, so updates stop once the screen is
 * gone. New suggestions start with status "nový", and managers can change that status or copy the
 * suggestion into the "tasks" collection.
 */
package com.example.workdiary

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

class SuggestionsActivity : AppCompatActivity() {
    private val db = FirebaseFirestore.getInstance()
    private lateinit var list: LinearLayout
    /**
     * Stays null until load() runs, so onDestroy removes it with a safe call.
     */
    private var registration: ListenerRegistration? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!UserAccess.requireSignedIn(this)) { finish(); return }
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(20,20,20,20); setBackgroundColor(Color.parseColor(UiStyle.BG)) }
        root.addView(TextView(this).apply { text = "💡 Návrhy pracovníků"; textSize = 23f; setTextColor(Color.parseColor(UiStyle.PRIMARY)); setPadding(0,0,0,10) })
        root.addView(Button(this).apply { text = "＋ Poslat návrh"; setOnClickListener { addSuggestion() } })
        val scroll = ScrollView(this); list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // A height of 0 with weight 1 lets the scroll view take all the space left between the two
        // buttons.
        scroll.addView(list); root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1f))
        root.addView(Button(this).apply { text = "Zpět"; setOnClickListener { finish() } })
        setContentView(root); load()
    }
    override fun onDestroy() {
        registration?.remove()
        super.onDestroy()
    }
    private fun load() {
        // Every snapshot rebuilds the list from scratch, so a change to one document redraws all
        // rows. The error argument is ignored; a null snapshot leaves the list cleared and empty.
        registration = CompanyData.collection(db, "suggestions").addSnapshotListener { snapshot, _ ->
            list.removeAllViews()
            // Newest suggestions first; a missing time sorts as 0
            snapshot?.documents?.sortedByDescending { (it.get("time") as? Number)?.toLong() ?: 0L }?.forEach { doc ->
                val title = doc.getString("title") ?: "Návrh"
                val body = doc.getString("text") ?: ""
                val author = doc.getString("author") ?: "Pracovník"
                val status = doc.getString("status") ?: "nový"
                // isAllCaps is off so the text keeps its case; it spans three lines: the title,
                // the body, then the author and status.
                list.addView(Button(this).apply { text = "💡 $title\n$body\n👤 $author • $status"; gravity = Gravity.START; isAllCaps = false
                    // Returning true consumes the long press, so no ordinary click follows it.
                    setOnLongClickListener { managerMenu(doc.id, title, body); true }
                })
            }
        }
    }
    private fun addSuggestion() {
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32,0,32,0) }
        val etTitle = EditText(this).apply { hint = "Název návrhu" }; val etBody = EditText(this).apply { hint = "Popis"; minLines = 3 }
        form.addView(etTitle); form.addView(etBody)
        MaterialAlertDialogBuilder(this).setTitle("Nový návrh").setView(form).setPositiveButton("Odeslat") { _,_ ->
            val title = etTitle.text.toString().trim(); if (title.isNotEmpty()) {
                val user = FirebaseAuth.getInstance().currentUser
                CompanyData.collection(db, "suggestions").add(mapOf(
                    "title" to title, "text" to etBody.text.toString().trim(), "author" to (user?.email?.substringBefore('@') ?: "Pracovník"),
                    "authorUid" to (user?.uid ?: ""), "status" to "nový", "time" to System.currentTimeMillis(), "createdAt" to FieldValue.serverTimestamp()))
                // The toast appears as soon as add() is called, without waiting for the write to
                // finish.
                Toast.makeText(this,"Návrh odeslán",Toast.LENGTH_SHORT).show()
            }
        }.setNegativeButton("Zrušit", null).show()
    }
    private fun managerMenu(id: String, title: String, body: String) {
        // The manager check answers through a callback, and runOnUiThread puts the toast and
        // dialog work on the main thread.
        UserAccess.isManager(this) { manager -> runOnUiThread {
            if (!manager) { Toast.makeText(this,"Spravovat návrhy může vedoucí",Toast.LENGTH_SHORT).show(); return@runOnUiThread }
            // The index follows the array order: 0 accepts, 1 rejects, 2 converts to a task.
            MaterialAlertDialogBuilder(this).setTitle(title).setItems(arrayOf("✅ Přijmout","❌ Zamítnout","📝 Vytvořit z návrhu úkol")) { _, which ->
                when (which) {
                    0 -> CompanyData.collection(db, "suggestions").document(id).update("status", "přijatý")
                    1 -> CompanyData.collection(db, "suggestions").document(id).update("status", "zamítnutý")
                    // Conversion creates a task with fixed defaults: no worker, no deadline,
                    // normal priority and a "new" work status. Only after that does it issue the
                    // status update on the suggestion, as a separate write.
                    2 -> { CompanyData.collection(db, "tasks").add(mapOf("text" to title, "note" to body, "worker" to "Neuvedeno", "date" to "Bez termínu", "isDone" to false, "deleted" to false, "priority" to "Normální", "timestamp" to System.currentTimeMillis(), "workStatus" to "new", "workStatusLabel" to "Nový", "createdByName" to "Vedoucí")); CompanyData.collection(db, "suggestions").document(id).update("status", "převeden na úkol") }
                }
            }.show()
        } }
    }
}
