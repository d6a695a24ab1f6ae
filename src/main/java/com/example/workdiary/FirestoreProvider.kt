/*
 * Returns the default FirebaseFirestore instance each time it is invoked as a function.
 */
package com.example.workdiary

import com.google.firebase.firestore.FirebaseFirestore

internal object FirestoreProvider : () -> FirebaseFirestore {
    override fun invoke(): FirebaseFirestore = FirebaseFirestore.getInstance()
}
