/*
 * Signs users in with Firebase email and password, then decides where to send them based on their
 * Firestore profile. Both a fresh sign-in and an existing session end in
 * ensureUserRoleAndOpenMain, which reads users/{uid}. Accounts without that document go to company
 * setup, and deactivated accounts are signed out. Accounts with a companyId pass through
 * checkSubscriptionAndOpen, and those without one are merged into the "legacy" company and then
 * run migrateLegacyWorkersThenOpen. While any of these asynchronous steps runs, setLoading
 * disables the three action buttons and shows a status line.
 */
package com.example.workdiary

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.tasks.Tasks
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

class LoginActivity : AppCompatActivity() {

    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: MaterialButton
    private lateinit var btnRegister: MaterialButton
    private lateinit var btnForgotPassword: TextView
    private lateinit var tvStatus: TextView

    private val auth = FirebaseAuth.getInstance()
    val db = FirebaseFirestore.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)
        btnRegister = findViewById(R.id.btnRegister)
        tvStatus = findViewById(R.id.tvLoginStatus)
        btnForgotPassword = findViewById(R.id.btnForgotPassword)

        btnLogin.setOnClickListener { authenticate(register = false) }
        btnRegister.setOnClickListener {
            startActivity(Intent(this, EmployeeRegisterActivity::class.java))
        }
        btnForgotPassword.setOnClickListener { sendPasswordReset() }

        // With an existing session the form is skipped and the profile check starts at once. The
        // views are bound just above, so setLoading can already touch them.
        if (auth.currentUser != null) {
            setLoading(true, "Ověřuji přihlášení…")
            ensureUserRoleAndOpenMain()
        }
    }

    /**
     * The register flag picks between createUserWithEmailAndPassword and
     * signInWithEmailAndPassword. Both share the same validation, and on success both continue
     * into ensureUserRoleAndOpenMain.
     */
    private fun authenticate(register: Boolean) {
        val email = etEmail.text.toString().trim()
        // The password is not trimmed, so leading or trailing spaces count as part of it.
        val password = etPassword.text.toString()

        if (email.isBlank() || password.isBlank()) {
            Toast.makeText(this, "Vyplň e-mail a heslo", Toast.LENGTH_SHORT).show()
            return
        }
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, "Zadej platnou e-mailovou adresu", Toast.LENGTH_SHORT).show()
            return
        }
        // The length rule only applies when registering. For example, "abc12" with register=true
        // is rejected before any network call, while sign-in leaves the check to Firebase.
        if (register && password.length < 6) {
            Toast.makeText(this, "Heslo musí mít alespoň 6 znaků", Toast.LENGTH_SHORT).show()
            return
        }

        setLoading(true, if (register) "Vytvářím účet…" else "Přihlašuji…")

        val task = if (register) {
            auth.createUserWithEmailAndPassword(email, password)
        } else {
            auth.signInWithEmailAndPassword(email, password)
        }

        task
            .addOnSuccessListener {
                // After a successful sign-in, auth.currentUser is set, so the role check below
                // finds a uid.
                ensureUserRoleAndOpenMain()
            }
            .addOnFailureListener { e ->
                setLoading(false, "")
                Toast.makeText(this, friendlyAuthError(e), Toast.LENGTH_LONG).show()
            }
    }

    /**
     * Uses the same empty and pattern checks as authenticate, so no reset request is sent for an
     * invalid address.
     */
    private fun sendPasswordReset() {
        val email = etEmail.text.toString().trim()
        if (email.isBlank()) {
            Toast.makeText(this, "Nejdřív napiš svůj e-mail", Toast.LENGTH_SHORT).show()
            etEmail.requestFocus()
            return
        }
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, "Zadej platnou e-mailovou adresu", Toast.LENGTH_SHORT).show()
            return
        }

        setLoading(true, "Odesílám odkaz pro nové heslo…")
        auth.sendPasswordResetEmail(email)
            .addOnSuccessListener {
                setLoading(false, "")
                Toast.makeText(
                    this,
                    "Odkaz pro změnu hesla jsme poslali na $email. Zkontroluj i spam.",
                    Toast.LENGTH_LONG
                ).show()
            }
            .addOnFailureListener { e ->
                setLoading(false, "")
                Toast.makeText(
                    this,
                    "Odeslání se nepovedlo: ${e.localizedMessage ?: "zkus to znovu"}",
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    /**
     * Matches lowercase substrings of the exception message, and the first matching branch wins.
     * For example, "there is no user record corresponding to this identifier" contains "user" and
     * "record" but none of the earlier words, so it gives the account-not-found text. A null
     * message becomes "", which falls through to the generic text.
     */
    private fun friendlyAuthError(e: Exception): String {
        val msg = e.localizedMessage?.lowercase().orEmpty()
        return when {
            "password" in msg || "credential" in msg -> "Nesprávný e-mail nebo heslo."
            "network" in msg -> "Nepodařilo se připojit k internetu. Zkontroluj připojení."
            "too many" in msg || "blocked" in msg -> "Příliš mnoho pokusů. Zkus to prosím později."
            "user" in msg && ("not found" in msg || "record" in msg) -> "Účet s tímto e-mailem nebyl nalezen."
            else -> "Přihlášení se nepovedlo: ${e.localizedMessage ?: "zkus to znovu"}"
        }
    }

    private fun ensureUserRoleAndOpenMain() {
        // Without a signed-in user this returns without clearing the loading state.
        val uid = auth.currentUser?.uid ?: return
        setLoadingIfReady(true, "Ověřuji účet…")

        val userDocRef = db.collection("users").document(uid)
        userDocRef
            .get()
            .addOnSuccessListener { snapshot ->
                if (!snapshot.exists()) {
                    // Přihlášený účet zatím nemá dokument users/{uid}; pokračuje se nastavením firmy.
                    startActivity(Intent(this, CompanySetupActivity::class.java))
                    finish()
                    return@addOnSuccessListener
                }

                // Only an explicit false blocks the account. A missing "active" field lets it
                // through.
                if (snapshot.getBoolean("active") == false) {
                    auth.signOut()
                    setLoadingIfReady(false, "")
                    Toast.makeText(this, "Tento účet byl vedoucím deaktivován", Toast.LENGTH_LONG).show()
                    return@addOnSuccessListener
                }

                // Starý účet bez companyId se převede do výchozí firmy legacy.
                val existingCompanyId = snapshot.getString("companyId")
                // A blank companyId is treated like a missing one and goes through the legacy
                // migration below.
                if (!existingCompanyId.isNullOrBlank()) {
                    CompanyData.setCompanyId(this, existingCompanyId)
                    checkSubscriptionAndOpen(
                        companyId = existingCompanyId,
                        isManager  = snapshot.getString("role") == "manager"
                    )
                    return@addOnSuccessListener
                }

                // The first account moved into the legacy firm becomes its owner; later ones keep it.
                val legacyRef = db.collection("companies").document("legacy")
                // continueWithTask runs the batch only after the legacy document has been read,
                // and the listeners below fire after the commit. Whether that document exists
                // decides if ownerUid and createdAt are written. The first migration writes six
                // fields, and later ones write only the four base fields. Because of merge, the
                // stored ownerUid is left alone.
                legacyRef.get().continueWithTask { legacy ->
                    val batch = db.batch()
                    batch.set(
                        legacyRef,
                        mapOf(
                            "name" to "Moje firma",
                            "joinCode" to "LEGACY",
                            "active" to true,
                            "plan" to "legacy"
                        ) + if (legacy.result.exists()) emptyMap() else mapOf(
                            "ownerUid" to uid,
                            "createdAt" to System.currentTimeMillis()
                        ),
                        SetOptions.merge()
                    )
                    // Merge adds the company fields to the user document and keeps its role,
                    // active flag and other fields.
                    batch.set(
                        userDocRef,
                        mapOf(
                            "companyId" to "legacy",
                            "companyName" to "Moje firma"
                        ),
                        SetOptions.merge()
                    )
                    // Both writes in the batch commit together or not at all.
                    batch.commit()
                }
                    .addOnSuccessListener {
                        CompanyData.setCompanyId(this, "legacy")
                        // The company id is saved locally only after the commit succeeds.
                        migrateLegacyWorkersThenOpen()
                    }
                    .addOnFailureListener { e ->
                        setLoadingIfReady(false, "")
                        Toast.makeText(
                            this,
                            "Migrace firmy se nepovedla: ${e.localizedMessage}",
                            Toast.LENGTH_LONG
                        ).show()
                    }

            }
            .addOnFailureListener { e ->
                setLoadingIfReady(false, "")
                Toast.makeText(
                    this,
                    "Profil účtu se nepodařilo načíst: ${e.localizedMessage}",
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    /**
     * A blank text also hides the status view, so setLoading(false, "") clears it completely.
     */
    private fun setLoading(loading: Boolean, text: String) {
        btnLogin.isEnabled = !loading
        btnRegister.isEnabled = !loading
        btnForgotPassword.isEnabled = !loading
        tvStatus.text = text
        tvStatus.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
    }

    private fun setLoadingIfReady(loading: Boolean, text: String) {
        // Checks that the lateinit view has been bound, so a call made before onCreate assigns it
        // does nothing.
        if (::btnLogin.isInitialized) {
            setLoading(loading, text)
        }
    }

    private fun checkSubscriptionAndOpen(companyId: String, isManager: Boolean) {
        // Firma legacy se nikdy neblokuje; ostatní firmy musí mít existující dokument.
        if (companyId == "legacy") {
            // Legacy companies skip the subscription read and go straight to worker migration.
            migrateLegacyWorkersThenOpen()
            return
        }

        db.collection("companies")
            .document(companyId)
            .get()
            .addOnSuccessListener { doc ->
                if (!doc.exists()) {
                    setLoadingIfReady(false, "")
                    Toast.makeText(this, "Firma nebyla nalezena", Toast.LENGTH_LONG).show()
                    return@addOnSuccessListener
                }

                // A missing "active" field counts as active.
                val active = doc.getBoolean("active") != false
                // A missing plan defaults to "trial". Missing dates become 0L, which counts as
                // already expired.
                val plan = doc.getString("plan") ?: "trial"
                val trialEndsAt = doc.getLong("trialEndsAt") ?: 0L
                val subscriptionEndsAt = doc.getLong("subscriptionEndsAt") ?: 0L
                val now = System.currentTimeMillis()
                // For example, plan "trial" with trialEndsAt an hour from now is valid. With no
                // trialEndsAt, the value 0 fails the check and the trial-ended reason is shown.
                val trialValid = plan == "trial" && trialEndsAt > now
                // Bez nastaveného konce předplatného se použije konec zkušebního období.
                val subscriptionValid = plan == "active" &&
                    (if (subscriptionEndsAt > 0L) subscriptionEndsAt else trialEndsAt) > now
                // The legacy plan is accepted without any date check.
                val legacyValid = plan == "legacy"

                if (active && (subscriptionValid || trialValid || legacyValid)) {
                    openMain()
                } else {
                    // A paused company takes priority over the plan when choosing the reason, so
                    // an inactive trial still reports the pause.
                    val reason = when {
                        !active -> "Firma je pozastavená správcem WorkDiary."
                        plan == "trial" -> "30denní zkušební období skončilo."
                        plan == "active" -> "Předplatné firmy skončilo. Pro další používání uhraďte další období přes billing.example."
                        else -> "Předplatné firmy není aktivní."
                    }
                    val intent = Intent(this, SubscriptionBlockedActivity::class.java)
                    intent.putExtra("isManager", isManager)
                    intent.putExtra("reason", reason)
                    // Clearing the task removes this screen from the back stack, so Back cannot
                    // return to login.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    finish()
                }
            }
            .addOnFailureListener { e ->
                setLoadingIfReady(false, "")
                Toast.makeText(this, "Stav předplatného se nepodařilo ověřit: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
            }
    }


    internal fun openMain() {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    /**
     * Only a manager triggers the migration. Every path, including read failures, ends in
     * openMain.
     */
    internal fun migrateLegacyWorkersThenOpen() {
        // Without a user there is nothing to migrate, so the main screen opens directly.
        val currentUser = auth.currentUser ?: run { openMain(); return }

        db.collection("users").document(currentUser.uid).get().addOnSuccessListener { managerSnap ->
            if (managerSnap.getString("role") != "manager") { openMain(); return@addOnSuccessListener }

            // Reads the whole workerDirectory collection. Each entry's document id is used as the
            // id of a users document.
            db.collection("workerDirectory").get().addOnSuccessListener { workers ->
                if (workers.isEmpty) { openMain(); return@addOnSuccessListener }

                val tasks = workers.documents.map { workerDoc ->
                    val update = mutableMapOf<String, Any>(
                        "companyId" to "legacy",
                        "companyName" to "Moje firma"
                    )
                    // The name is copied as displayName only when it is non-blank after trimming.
                    workerDoc.getString("name")?.trim()?.takeIf { it.isNotBlank() }?.let {
                        update["displayName"] = it
                    }
                    // "active" is copied only when the entry has that field. A stored null becomes
                    // true.
                    if (workerDoc.contains("active")) update["active"] = workerDoc.getBoolean("active") ?: true
                    // update() needs an existing document, so entries without a matching users
                    // document produce failed tasks. These are collected along with the rest.
                    db.collection("users").document(workerDoc.id).update(update)
                }

                // whenAllComplete waits for every update whether it succeeded or failed, so the
                // main screen opens even after partial failures.
                Tasks.whenAllComplete(tasks).addOnCompleteListener { openMain() }
            }.addOnFailureListener { openMain() }
        }.addOnFailureListener { openMain() }
    }
}
