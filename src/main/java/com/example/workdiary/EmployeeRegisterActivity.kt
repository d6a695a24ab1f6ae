/*
 * Builds an employee sign-up form in code and, on submit, runs a chain of asynchronous steps:
 * create a Firebase Auth account, look up the entered six-character code in companyCodes, then
 * write a pending worker profile under users/<uid>. Each step starts only from the previous step's
 * success listener, so a later step never runs after an earlier one fails. Failures after the
 * account exists go through cleanupInvalidAccount, which deletes it, signs out and restores the
 * form. On success the user is signed out and sent to LoginActivity after a short delay.
 */
package com.example.workdiary

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.util.Patterns
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore

class EmployeeRegisterActivity : AppCompatActivity() {

    /**
     * createUserWithEmailAndPassword leaves the new account signed in on this instance, which is
     * why both the success path and cleanup call signOut on it.
     */
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 20 dp converted to pixels; on a density-3.0 screen this is 60 px, and pad / 2 gives 30
        // px for the smaller gaps.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }

        val title = TextView(this).apply {
            text = "Účet zaměstnance"
            textSize = 28f
        }
        root.addView(title)

        val subtitle = TextView(this).apply {
            text = "Zadej své údaje a 6místný kód, který ti dal vedoucí firmy."
            textSize = 16f
            setPadding(0, pad / 2, 0, pad)
        }
        root.addView(subtitle)

        val name = EditText(this).apply { hint = "Jméno a příjmení" }
        val email = EditText(this).apply {
            hint = "E-mail"
            inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        val password = EditText(this).apply {
            hint = "Heslo (min. 6 znaků)"
            inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        // AllCaps uppercases typed text and LengthFilter stops input at six characters, so in
        // practice the length check below only rejects codes that are too short.
        val joinCode = EditText(this).apply {
            hint = "Kód firmy (např. A1B2C3)"
            filters = arrayOf(
                InputFilter.AllCaps(),
                InputFilter.LengthFilter(6)
            )
        }
        // Status line that shows progress and the final result; every failure path clears it
        // except the null-user case.
        val info = TextView(this).apply {
            setPadding(0, pad / 2, 0, pad / 2)
        }
        val register = MaterialButton(this).apply {
            text = "Odeslat žádost vedoucímu"
            isAllCaps = false
        }

        // Insertion order is the on-screen order, top to bottom.
        listOf(name, email, password, joinCode, info, register).forEach(root::addView)

        register.setOnClickListener {
            val fullName = name.text.toString().trim()
            val emailValue = email.text.toString().trim()
            val passwordValue = password.text.toString()
            // uppercase() makes the lookup key upper case no matter how the text reached the
            // field, since it is used directly as a document ID.
            val code = joinCode.text.toString().trim().uppercase()

            // All checks run before any network call; for example a five-character code or an
            // empty name stops here with a toast and nothing is created.
            if (fullName.isBlank() || emailValue.isBlank() || code.length != 6) {
                toast("Vyplň jméno, platný e-mail a 6místný kód firmy")
                return@setOnClickListener
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(emailValue).matches()) {
                toast("Zadej platný e-mail")
                return@setOnClickListener
            }
            // Six matches the minimum named in the password hint, so a shorter password is
            // rejected before it is sent to Firebase.
            if (passwordValue.length < 6) {
                toast("Heslo musí mít alespoň 6 znaků")
                return@setOnClickListener
            }

            // Disabled to prevent a second submission while the chain runs; failure paths
            // re-enable it, the success path leaves it disabled until the activity finishes.
            register.isEnabled = false
            info.text = "Vytvářím účet a ověřuji firemní kód…"

            auth.createUserWithEmailAndPassword(emailValue, passwordValue)
                .addOnSuccessListener { authResult ->
                    val user = authResult.user

                    // Without a user there is no account to delete, so only the button is
                    // re-enabled.
                    if (user == null) {
                        register.isEnabled = true
                        return@addOnSuccessListener
                    }

                    // The join code is the document ID, so verification is a single document read
                    // rather than a query.
                    db.collection("companyCodes").document(code).get()
                        .addOnSuccessListener { codeDoc ->
                            if (!codeDoc.exists()) {
                                cleanupInvalidAccount(
                                    user,
                                    register,
                                    info,
                                    "Firma s tímto kódem nebyla nalezena"
                                )
                                return@addOnSuccessListener
                            }

                            // A missing companyId becomes an empty string and is rejected just
                            // below; a missing companyName falls back to "Firma".
                            val companyId = codeDoc.getString("companyId").orEmpty()
                            val companyName = codeDoc.getString("companyName") ?: "Firma"

                            if (companyId.isBlank()) {
                                cleanupInvalidAccount(
                                    user,
                                    register,
                                    info,
                                    "Firemní kód je neplatný"
                                )
                                return@addOnSuccessListener
                            }

                            // The profile is written with active false and pendingApproval true;
                            // requestedAt is epoch milliseconds taken from the device clock.
                            val userData = mapOf(
                                "email" to emailValue,
                                "displayName" to fullName,
                                "role" to "worker",
                                "active" to false,
                                "pendingApproval" to true,
                                "companyId" to companyId,
                                "companyName" to companyName,
                                "joinCode" to code,
                                "requestedAt" to System.currentTimeMillis()
                            )

                            // set() on the uid document replaces any existing document there with
                            // exactly this map.
                            db.collection("users").document(user.uid).set(userData)
                                .addOnSuccessListener {
                                    // Signing out here means the pending account is not left
                                    // logged in when the login screen opens.
                                    auth.signOut()
                                    info.text =
                                        "Žádost byla odeslána. Vedoucí firmy tě musí schválit."

                                    Toast.makeText(
                                        this,
                                        "Účet vytvořen. Čeká na schválení vedoucím.",
                                        Toast.LENGTH_LONG
                                    ).show()

                                    // Navigation waits 1800 ms so the toast and status text can be
                                    // read first.
                                    register.postDelayed({
                                        // With FLAG_ACTIVITY_CLEAR_TOP, an existing LoginActivity
                                        // in the task has the activities above it removed instead
                                        // of a second copy being stacked.
                                        startActivity(
                                            Intent(this, LoginActivity::class.java)
                                                .addFlags(
                                                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                )
                                        )
                                        finish()
                                    }, 1800)
                                }
                                .addOnFailureListener { e ->
                                    cleanupInvalidAccount(
                                        user,
                                        register,
                                        info,
                                        "Žádost se nepodařilo uložit: ${e.localizedMessage}"
                                    )
                                }
                        }
                        .addOnFailureListener { e ->
                            cleanupInvalidAccount(
                                user,
                                register,
                                info,
                                "Kód firmy se nepodařilo ověřit: ${e.localizedMessage}"
                            )
                        }
                }
                .addOnFailureListener { e ->
                    register.isEnabled = true
                    // Account creation itself failed, so there is no account to delete; only the
                    // form is reset.
                    info.text = ""
                    toast("Účet se nepodařilo vytvořit: ${e.localizedMessage}")
                }
        }

        // The ScrollView wrapper lets the form scroll when it is taller than the screen.
        setContentView(
            ScrollView(this).apply {
                addView(root)
            }
        )
    }

    // Removes the freshly created account when the registration cannot be completed.
    internal fun cleanupInvalidAccount(
        user: FirebaseUser,
        register: MaterialButton,
        info: TextView,
        message: String
    ) {
        // The UI reset runs in a completion listener, so the button and toast come back whether
        // the delete succeeds or fails, and only after it settles.
        user.delete().addOnCompleteListener {
            auth.signOut()
            register.isEnabled = true
            info.text = ""
            toast(message)
        }
    }

    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }
}
