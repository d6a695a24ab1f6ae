// Stand-in for the Firebase Authentication API (FirebaseUser): an in-memory account, for running
// and testing the app here.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    /** Removes the account; signs out when it is the current user. */
    fun delete(): Task<Void> {
        FirebaseAuth.getInstance().deleteUser(this)
        return Tasks.forResult<Void>(null)
    }
}
