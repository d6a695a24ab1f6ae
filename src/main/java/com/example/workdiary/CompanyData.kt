/*
 * Stores the chosen company id in private SharedPreferences and maps collection names to Firestore
 * paths under that company. Either init or setCompanyId must run first, because companyId reads
 * preferences through the stored application context and throws when that context is missing or no
 * id is saved.
 */
package com.example.workdiary

import android.content.Context
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore

object CompanyData {
    private const val PREFS = "workdiary_company"
    private const val KEY_ID = "companyId"
    /**
     * The application context is kept rather than the caller's context, so no activity is held.
     */
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun setCompanyId(context: Context, id: String) {
        init(context)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_ID, id).apply()
    }

    fun companyId(): String =
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.getString(KEY_ID, null)
            ?: throw IllegalStateException("Firma není vybraná")

    fun collection(db: FirebaseFirestore, name: String): CollectionReference {
        val id = companyId()
        // The id "legacy" maps to top-level collections, and any other id maps to
        // companies/{id}/{name}.
        return if (id == "legacy") db.collection(name)
        else db.collection("companies").document(id).collection(name)
    }
}
