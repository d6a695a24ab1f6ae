// Stand-in for the Firebase Cloud Firestore API (SetOptions): merge() makes set() merge top-level
// fields into the existing document; in-memory, for running and testing the app here.
package com.google.firebase.firestore

class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()

        fun merge(): SetOptions = MERGE
    }
}
