/*
 * Lets a manager approve or return finished tasks that still wait for approval. onCreate first
 * requires a signed-in user, then asks asynchronously whether that user is a manager. Only for a
 * manager does it build the layout and attach a live Firestore listener, which rebuilds the list
 * on every snapshot. Approve and return write straight to the task document and log a history
 * entry. The listener then drops the task from the list. onDestroy removes the listener.
 */
package com.example.workdiary

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

class QuickApprovalActivity : AppCompatActivity() {

    private val db = FirebaseFirestore.getInstance()
    /**
     * Assigned only in build, so load must not run before build.
     */
    private lateinit var list: LinearLayout
    /**
     * Stays null until load runs, and onDestroy removes the listener only if it was set.
     */
    private var registration: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returning here stops the manager check from starting after finish.
        if (!UserAccess.requireSignedIn(this)) {
            finish()
            return
        }

        // The UI work is moved to the main thread, because the thread the callback runs on is not
        // relied upon.
        UserAccess.isManager(this) { isManager ->
            runOnUiThread {
                // A non-manager leaves before any view or listener is created.
                if (!isManager) {
                    finish()
                    return@runOnUiThread
                }

                build()
                load()
            }
        }
    }

    private fun build() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
            setBackgroundColor(Color.parseColor(UiStyle.BG))
        }

        root.addView(TextView(this).apply {
            text = "✅ Rychlé schvalování"
            textSize = 26f
            setTextColor(Color.parseColor(UiStyle.PRIMARY))
            setPadding(0, 0, 0, 16)
        })

        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }

        // A height of 0 with weight 1 lets the scroll area fill the space left between the title
        // and the back button, so the button stays on screen.
        root.addView(
            ScrollView(this).apply { addView(list) },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        )

        root.addView(Button(this).apply {
            text = "Zpět"
            isAllCaps = false
            setOnClickListener { finish() }
        })

        setContentView(root)
    }

    /**
     * If the activity ends before load runs, registration is null and nothing is removed.
     */
    override fun onDestroy() {
        registration?.remove()
        super.onDestroy()
    }

    private fun load() {
        // Only tasks marked done come from the server. Deleted tasks and tasks whose status is not
        // pending are filtered out on the device.
        registration = CompanyData.collection(db, "tasks")
            .whereEqualTo("isDone", true)
            .addSnapshotListener { snap, e ->
                if (e != null) Toast.makeText(this, "Úkoly se nepodařilo načíst: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
                // After an error the list keeps whatever the last good snapshot showed.
                if (snap == null) return@addSnapshotListener

                // Each snapshot rebuilds every row from scratch, so a changed task reappears in
                // its new state or drops out.
                list.removeAllViews()

                // A missing deleted field counts as not deleted, since only a stored true is
                // excluded.
                val docs = snap.documents
                    .filter { it.getBoolean("deleted") != true }
                    .filter {
                        // Only an absent status or exactly "pending" passes. Any other value,
                        // including an empty string, is left out.
                        val s = it.getString("taskStatus") ?: "pending"
                        s == "pending"
                    }

                // An empty list shows a placeholder instead of staying blank.
                if (docs.isEmpty()) {
                    list.addView(TextView(this).apply {
                        text = "🎉 Nic nečeká na schválení"
                        textSize = 18f
                        gravity = Gravity.CENTER
                        setPadding(8, 40, 8, 40)
                    })
                    return@addSnapshotListener
                }

                docs.forEach { task ->
                    val title = task.getString("text") ?: "Úkol"
                    // Missing text or doneBy fields fall back to fixed labels.
                    val doneBy = task.getString("doneBy") ?: "Neuvedeno"

                    val item = LinearLayout(this).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(20, 18, 20, 18)
                    }

                    item.addView(TextView(this).apply {
                        text = "🛠️ $title\n👤 Dokončil: $doneBy"
                        textSize = 17f
                    })

                    val row = LinearLayout(this).apply {
                        orientation = LinearLayout.HORIZONTAL
                    }

                    // Width 0 with weight 1 on both buttons splits the row evenly.
                    row.addView(Button(this).apply {
                        text = "✅ Schválit"
                        isAllCaps = false
                        setOnClickListener {
                            // Approval sets both status fields and clears the help and
                            // cannot-finish flags. Once taskStatus leaves "pending", the next
                            // snapshot removes the row. The history entry is written right after
                            // the update is issued, not after it succeeds.
                            task.reference.update(
                                "taskStatus",
                                "approved",
                                "workStatus",
                                "approved",
                                "workStatusLabel",
                                "Schváleno",
                                "helpRequested",
                                false,
                                "cannotFinishRequested",
                                false
                            )

                            TaskHistory.log(
                                task.id,
                                "approved",
                                "✅ Úkol rychle schválen vedoucím"
                            )
                        }
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

                    row.addView(Button(this).apply {
                        text = "↩ Vrátit"
                        isAllCaps = false
                        setOnClickListener {
                            // A fresh input field is made for each dialog, because a view can have
                            // only one parent.
                            val input = EditText(this@QuickApprovalActivity).apply {
                                hint = "Co je potřeba dodělat?"
                            }

                            MaterialAlertDialogBuilder(this@QuickApprovalActivity)
                                .setTitle("Vrátit úkol")
                                .setView(input)
                                .setPositiveButton("Vrátit") { _, _ ->
                                    val reason = input.text.toString().trim()
                                        .ifBlank { "Je potřeba úkol dopracovat" }

                                    // A blank reason becomes the default text. Setting isDone to
                                    // false takes the task out of the query, so it leaves this
                                    // list. A reason "x" is stored as "VRÁCENO: x".
                                    task.reference.update(
                                        "isDone",
                                        false,
                                        "taskStatus",
                                        "",
                                        "workStatus",
                                        "new",
                                        "workStatusLabel",
                                        "Vráceno k dopracování",
                                        "reasonForMove",
                                        "VRÁCENO: $reason"
                                    )

                                    // The same reason text goes into the history entry, which is
                                    // logged without waiting for the update.
                                    TaskHistory.log(
                                        task.id,
                                        "returned",
                                        "↩ Vedoucí vrátil úkol: $reason"
                                    )
                                }
                                .setNegativeButton("Zrušit", null)
                                .show()
                        }
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

                    item.addView(row)
                    // Rows are added in the order the snapshot returned the documents.
                    list.addView(item)
                }
            }
    }
}
