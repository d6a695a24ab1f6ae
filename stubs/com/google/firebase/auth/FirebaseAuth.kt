// Stand-in for the Firebase Authentication API (FirebaseAuth): e-mail/password accounts kept in
// memory, for running and testing the app here. No mail is ever sent.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, val password: String)

    // Lower-cased e-mail -> account.
    private val accounts = HashMap<String, Account>()

    var currentUser: FirebaseUser? = null
        private set

    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = email.lowercase()
        // A taken e-mail fails with a plain FirebaseAuthException, unlike Firebase, which throws
        // FirebaseAuthUserCollisionException; the stub also accepts any password, while Firebase
        // rejects one under six characters.
        if (key in accounts) return Tasks.forException<AuthResult>(FirebaseAuthException(EMAIL_IN_USE))
        val user = FirebaseUser((1..28).map { UID_CHARS.random() }.joinToString(""), email)
        accounts[key] = Account(user, password)
        return signedIn(user)
    }

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email.lowercase()]
            ?: return Tasks.forException<AuthResult>(FirebaseAuthException(NO_USER))
        if (account.password != password) {
            return Tasks.forException<AuthResult>(FirebaseAuthException(WRONG_PASSWORD))
        }
        return signedIn(account.user)
    }

    /** Succeeds for a known account (nothing is sent); fails for an unknown e-mail. */
    @Synchronized
    fun sendPasswordResetEmail(email: String): Task<Void> =
        if (email.lowercase() in accounts) Tasks.forResult<Void>(null)
        else Tasks.forException<Void>(FirebaseAuthException(NO_USER))

    @Synchronized
    fun signOut() {
        currentUser = null
    }

    /** Removes all accounts and signs out (used by tests between tests). */
    @Synchronized
    fun reset() {
        accounts.clear()
        currentUser = null
    }

    @Synchronized
    internal fun deleteUser(user: FirebaseUser) {
        accounts.values.removeAll { it.user.uid == user.uid }
        if (currentUser?.uid == user.uid) currentUser = null
    }

    /**
     * The stub returns a task that has already completed, whereas Firebase completes sign-in tasks
     * later, asynchronously.
     */
    private fun signedIn(signedInUser: FirebaseUser): Task<AuthResult> {
        currentUser = signedInUser
        return Tasks.forResult<AuthResult>(object : AuthResult {
            override val user: FirebaseUser? = signedInUser
        })
    }

    companion object {
        private const val EMAIL_IN_USE = "The email address is already in use by another account."
        private const val NO_USER = "There is no user record for this e-mail address."
        private const val WRONG_PASSWORD = "The password is invalid."
        private const val UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

        private val instance = FirebaseAuth()

        fun getInstance(): FirebaseAuth = instance
    }
}
