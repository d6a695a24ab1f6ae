/*
 * Shows tasks whose deleted flag is true and lets a manager restore each one or delete it
 * permanently. onCreate first asks UserAccess.isManager: non-managers get the activity finished,
 * and managers get the layout built and then load(). load attaches a Firestore snapshot listener
 * that rebuilds the button list on every change. onDestroy removes the stored registration.
 */
package com.example.workdiary

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

class TrashActivity : AppCompatActivity() {

    private val db = FirebaseFirestore.getInstance()
    private lateinit var list: LinearLayout
    private var registration: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The answer may come later from a Firestore read, so no content view is set until the
        // callback runs.
        UserAccess.isManager(this) { isManager ->
            if (!isManager) {
                finish()
                return@isManager
            }

            runOnUiThread {
                val root = LinearLayout(this)
                root.orientation = LinearLayout.VERTICAL
                root.setPadding(32, 32, 32, 24)

                root.addView(TextView(this).apply {
                    text = "Koš úkolů"
                    textSize = 26f
                })

                list = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                }

                // A height of 0 with weight 1 makes the scroll view fill whatever height the title
                // leaves.
                root.addView(ScrollView(this).apply {
                    addView(list)
                }, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                ))

                setContentView(root)
                // This must follow the assignment of list, because the listener calls
                // list.removeAllViews and an unassigned lateinit property would throw.
                load()
            }
        }
    }

    override fun onDestroy() {
        // The registration stays null if load never ran, for example when a non-manager was sent
        // away.
        registration?.remove()
        super.onDestroy()
    }

    private fun load() {
        registration = CompanyData.collection(db, "tasks")
            .whereEqualTo("deleted", true)
            .addSnapshotListener { snap, _ ->
                if (snap == null) return@addSnapshotListener
                // Each snapshot holds the full result set, so clearing first keeps buttons from
                // piling up. A null snapshot leaves the old list in place.
                list.removeAllViews()

                snap.documents.forEach { doc ->
                    list.addView(MaterialButton(this).apply {
                        text = (doc.getString("text") ?: "Úkol") + "\n" + (doc.getString("worker") ?: "")
                        isAllCaps = false
                        setOnClickListener {
                            MaterialAlertDialogBuilder(this@TrashActivity)
                                .setTitle("Koš")
                                .setItems(arrayOf("♻️ Obnovit", "❌ Trvale smazat")) { _, which ->
                                    if (which == 0) {
                                        // After restoring, the document no longer matches the
                                        // query, so the next snapshot drops its button.
                                        doc.reference.update("deleted", false)
                                    } else {
                                        doc.reference.delete()
                                    }
                                }
                                .show()
                        }
                    })
                }
            }
    }
}
