/*
 * Builds a manager-only screen that lists the users of the current company and lets the manager
 * approve, reject, rename, promote, demote, deactivate or reactivate them. onCreate checks sign-in
 * first, then asks UserAccess asynchronously whether the user is a manager, and only then builds
 * the views and starts a Firestore listener. Every snapshot rebuilds the user list, and each
 * button opens a dialog that writes to the user's document in the root "users" collection and to
 * the company-scoped "workerDirectory". onDestroy removes the listener.
 */
package com.example.workdiary

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

/**
 * Správa týmu pro vedoucího.
 *
 * • Vedoucí mohou uživatele zobrazit, pojmenovat, povýšit nebo deaktivovat.
 */
class AdminActivity : AppCompatActivity() {
    val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    /**
     * Assigned only in buildUi, so loadUsers must run after it, as it does in onCreate; touching
     * it earlier throws.
     */
    private lateinit var list: LinearLayout
    /**
     * Stays null until loadUsers runs, so onDestroy's safe call also covers screens closed before
     * the manager check finished.
     */
    private var registration: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returning here keeps the manager check and the user query from running without a
        // signed-in user.
        if (!UserAccess.requireSignedIn(this)) {
            finish()
            return
        }

        UserAccess.isManager(this) { manager ->
            runOnUiThread {
                if (!manager) {
                    Toast.makeText(this, "Pouze pro vedoucího", Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    buildUi()
                    loadUsers()
                }
            }
        }
    }

    private fun buildUi() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 24)
            setBackgroundColor(Color.parseColor(UiStyle.BG))
        }

        root.addView(TextView(this).apply {
            text = "Správa týmu"
            textSize = 26f
            setTextColor(Color.parseColor(UiStyle.PRIMARY))
            setPadding(0, 0, 0, 20)
        })

        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(MaterialButton(this@AdminActivity).apply {
                text = "🗑 Koš"
                setOnClickListener { startActivity(Intent(this@AdminActivity, TrashActivity::class.java)) }
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(MaterialButton(this@AdminActivity).apply {
                text = "📤 Export"
                setOnClickListener { ExportHelper.exportTasks(this@AdminActivity) }
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        })

        root.addView(MaterialButton(this).apply {
            text = "🏢 Firma a firemní kód"
            setOnClickListener { startActivity(Intent(this@AdminActivity, CompanyActivity::class.java)) }
        })

        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }

        // A height of 0 with weight 1 makes the scroll area take whatever height is left below the
        // title and buttons.
        root.addView(ScrollView(this).apply { addView(list) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        setContentView(root)
    }

    override fun onDestroy() {
        registration?.remove()
        super.onDestroy()
    }

    private fun loadUsers() {
        // CompanyData.companyId() throws IllegalStateException if no company is stored, so this
        // needs a chosen company.
        registration = db.collection("users").whereEqualTo("companyId", CompanyData.companyId())
            .addSnapshotListener { snap, _ ->
                if (snap == null) return@addSnapshotListener
                // Each snapshot holds the full result set, so the old buttons are cleared to avoid
                // listing the same user twice.
                list.removeAllViews()
                snap.documents.forEach { doc ->
                    val email = doc.getString("email") ?: doc.id
                    val displayName = doc.getString("displayName")?.trim().orEmpty()
                    // A missing role counts as worker and a missing active flag as active, while
                    // pending applies only when the field is exactly true.
                    val role = doc.getString("role") ?: "worker"
                    val active = doc.getBoolean("active") ?: true
                    val pendingApproval = doc.getBoolean("pendingApproval") == true
                    val shownName = displayName.ifBlank { email }
                    list.addView(MaterialButton(this).apply {
                        // The pending state outranks the role, so a pending manager shows the
                        // waiting label instead of "Vedoucí".
                        text = "$shownName\n$email\n" +
                            "${if (pendingApproval) "⏳ ČEKÁ NA SCHVÁLENÍ" else if (role == "manager") "Vedoucí" else "Pracovník"} • ${if (active) "aktivní" else "neaktivní"}"
                        gravity = Gravity.START
                        isAllCaps = false
                        setOnClickListener {
                            // The click uses the values from this snapshot, and the next snapshot
                            // replaces the button along with them.
                            if (pendingApproval) showApprovalMenu(doc.id, email, shownName)
                            else showUserMenu(doc.id, email, displayName, role, active)
                        }
                    }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(0, 8, 0, 8) })
                }
            }
    }

    /**
     * Rejecting and approving both clear pendingApproval and set opposite active and rejected
     * flags.
     */
    private fun showApprovalMenu(uid: String, email: String, name: String) {
        MaterialAlertDialogBuilder(this)
            .setTitle("Žádost o připojení")
            .setMessage("$name\n$email")
            .setNegativeButton("Zamítnout") { _, _ ->
                db.collection("users").document(uid)
                    .update(mapOf("pendingApproval" to false, "active" to false, "rejected" to true))
            }
            .setPositiveButton("Schválit") { _, _ ->
                db.collection("users").document(uid)
                    .update(mapOf("pendingApproval" to false, "active" to true, "rejected" to false))
                    .addOnSuccessListener {
                        // The directory entry is written only after the user update succeeds. Its
                        // name is the shown name, which falls back to the email when the display
                        // name is blank.
                        CompanyData.collection(db, "workerDirectory").document(uid)
                            .set(mapOf("name" to name, "active" to true))
                        Toast.makeText(this, "Pracovník schválen", Toast.LENGTH_SHORT).show()
                    }
            }
            .show()
    }

    private fun showUserMenu(uid: String, email: String, displayName: String, role: String, active: Boolean) {
        // The order of this array fixes the indexes 0, 1 and 2 handled in the when below, and the
        // last two labels flip with the current role and active state.
        val items = arrayOf(
            "Pojmenovat pracovníka",
            if (role == "manager") "Nastavit jako pracovníka" else "Nastavit jako vedoucího",
            if (active) "Deaktivovat přístup" else "Aktivovat přístup"
        )

        MaterialAlertDialogBuilder(this)
            .setTitle(displayName.ifBlank { email })
            .setItems(items) { _, which ->
                when (which) {
                    0 -> {
                        val input = EditText(this).apply {
                            hint = "Jméno pracovníka"
                            setText(displayName)
                            setSelection(text.length)
                            setPadding(40, 20, 40, 20)
                        }

                        MaterialAlertDialogBuilder(this)
                            .setTitle("Jméno pracovníka")
                            .setMessage(email)
                            .setView(input)
                            .setNegativeButton("Zrušit", null)
                            .setPositiveButton("Uložit") { _, _ ->
                                val cleanName = input.text.toString().trim()
                                // A blank name is ignored. Otherwise the name goes to both the
                                // user document and the directory entry, and the directory entry
                                // is overwritten with the name and the current active flag.
                                if (cleanName.isNotBlank()) {
                                    db.collection("users").document(uid)
                                        .update("displayName", cleanName)
                                    CompanyData.collection(db, "workerDirectory").document(uid)
                                        .set(hashMapOf("name" to cleanName, "active" to active))
                                }
                            }
                            .show()
                    }
                    // Flips the role: manager becomes worker, and any other value becomes manager.
                    1 -> db.collection("users").document(uid)
                        .update("role", if (role == "manager") "worker" else "manager")
                    2 -> {
                        db.collection("users").document(uid).update("active", !active)
                        // When no display name is set, the directory name falls back to the part
                        // of the email before '@', not the full email used at approval.
                        val newDirectoryName = displayName.ifBlank { email.substringBefore('@') }
                        CompanyData.collection(db, "workerDirectory").document(uid)
                            .set(hashMapOf("name" to newDirectoryName, "active" to !active))
                    }
                }
            }
            .show()
    }
}
