/*
 * Founds a firm for the signed-in account from one form. Once both fields are filled,
 * createCompany generates a join code. It then writes the firm, its code lookup, the user profile
 * and the worker-directory entry in one batch. Only after the batch commits is the firm id handed
 * to CompanyData and the task stack restarted at LoginActivity. On failure the button is
 * re-enabled so the user can try again.
 */
package com.example.workdiary

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * A signed-in account without a profile founds its firm here and becomes its manager. The firm
 * starts on the 30-day trial; LoginActivity then decides what opens next.
 */
class CompanySetupActivity : AppCompatActivity() {

    private val db = FirebaseFirestore.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!UserAccess.requireSignedIn(this)) {
            finish()
            return
        }

        // Padding is 20 dp converted to pixels, e.g. 40 px at density 2.0. The intro text uses
        // half of it above.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        root.addView(TextView(this).apply {
            text = "Nová firma"
            textSize = 28f
        })
        root.addView(TextView(this).apply {
            text = "Pojmenuj svou firmu. Prvních 30 dní je zkušební období zdarma."
            textSize = 16f
            setPadding(0, pad / 2, 0, pad)
        })
        val companyName = EditText(this).apply { hint = "Název firmy" }
        val ownName = EditText(this).apply { hint = "Tvoje jméno a příjmení" }
        val create = MaterialButton(this).apply {
            text = "Založit firmu"
            isAllCaps = false
        }
        listOf(companyName, ownName, create).forEach(root::addView)

        create.setOnClickListener {
            val company = companyName.text.toString().trim()
            val name = ownName.text.toString().trim()
            // Both fields are trimmed first, so input of only spaces is rejected the same as empty
            // input.
            if (company.isBlank() || name.isBlank()) {
                Toast.makeText(this, "Vyplň název firmy a své jméno", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Stays disabled while the batch runs, so a second tap cannot start a second firm.
            create.isEnabled = false
            createCompany(company, name, create)
        }

        setContentView(ScrollView(this).apply { addView(root) })
    }

    private fun createCompany(company: String, name: String, create: MaterialButton) {
        val user = FirebaseAuth.getInstance().currentUser ?: return
        // document() with no path makes a new id on the client. The id is therefore known before
        // any write and can be used by the other three writes of the batch.
        val companyRef = db.collection("companies").document()
        // Six capitals and digits, the form EmployeeRegisterActivity asks for.
        val joinCode = (1..6).map { CODE_CHARS.random() }.joinToString("")
        val now = System.currentTimeMillis()

        // A batch commits all four writes or none. So no firm document exists without its owner's
        // profile and its code entry.
        val batch = db.batch()
        batch.set(
            companyRef,
            mapOf(
                "name" to company,
                "joinCode" to joinCode,
                "ownerUid" to user.uid,
                "active" to true,
                "plan" to "trial",
                "trialEndsAt" to now + TRIAL_DAYS * 86_400_000L,
                "createdAt" to now
            )
        )
        // The lookup document's id is the code itself, so the firm can be fetched by the code
        // without a query.
        batch.set(
            db.collection("companyCodes").document(joinCode),
            mapOf("companyId" to companyRef.id, "companyName" to company)
        )
        // The profile makes this account the firm's manager and stores the firm id and name with
        // it.
        batch.set(
            db.collection("users").document(user.uid),
            mapOf(
                "email" to user.email.orEmpty(),
                "displayName" to name,
                "role" to "manager",
                "active" to true,
                "companyId" to companyRef.id,
                "companyName" to company
            )
        )
        // The manager is also listed in workerDirectory, the active-name list the task screens
        // read for worker names.
        batch.set(
            companyRef.collection("workerDirectory").document(user.uid),
            mapOf("name" to name, "active" to true)
        )
        batch.commit()
            .addOnSuccessListener {
                // The new firm id is handed to CompanyData before the restart at LoginActivity.
                CompanyData.setCompanyId(this, companyRef.id)
                // NEW_TASK with CLEAR_TASK drops every screen in the task, so Back cannot return
                // to this form.
                startActivity(
                    Intent(this, LoginActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
                finish()
            }
            .addOnFailureListener { e ->
                create.isEnabled = true
                Toast.makeText(this, "Firmu se nepodařilo založit: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
            }
    }

    private companion object {
        const val CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        const val TRIAL_DAYS = 30
    }
}
