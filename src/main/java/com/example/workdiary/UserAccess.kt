/*
 * Provides sign-in and role checks backed by Firebase Auth and the users collection in Firestore.
 */
package com.example.workdiary

import android.content.Context
import android.content.Intent

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

object UserAccess {

    fun requireSignedIn(context: Context): Boolean {
        if (FirebaseAuth.getInstance().currentUser != null) return true
        context.startActivity(
            Intent(context, LoginActivity::class.java).apply {
                // These flags start a fresh task, so Back cannot return to the screen that
                // required sign-in.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
        )
        return false
    }

    fun isManager(context: Context, callback: (Boolean) -> Unit) {
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            callback(false)
            return
        }

        FirebaseFirestore.getInstance().collection("users").document(user.uid).get()
            .addOnSuccessListener { doc ->
                val active = doc.exists() && doc.getBoolean("active") != false
                callback(active && doc.getString("role") == "manager")
            }
            .addOnFailureListener { callback(false) }
    }
}
