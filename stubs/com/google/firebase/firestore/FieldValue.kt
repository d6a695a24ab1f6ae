// Stand-in for the Firebase Cloud Firestore API (FieldValue): the serverTimestamp() marker, which
// the in-memory database replaces with the time of the write; for running and testing the app here.
package com.google.firebase.firestore

class FieldValue private constructor() {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue()

        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP
    }
}
