/*
 * Shows a manager the firm's name and join code, and writes that code into the companyCodes
 * collection. Before anything is drawn, access is checked twice: a signed-out user or a
 * non-manager closes the screen at once. The layout is built in code inside the manager callback.
 * The firm document is read once with a single get, so the texts do not follow later changes.
 */
package com.example.workdiary

import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.firestore.FirebaseFirestore

/**
 * Shows the firm and its join code for the manager to hand to workers, and keeps that code in
 * companyCodes so EmployeeRegisterActivity finds the firm.
 */
class CompanyActivity : AppCompatActivity() {

    private val db = FirebaseFirestore.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!UserAccess.requireSignedIn(this)) {
            finish()
            return
        }

        // isManager answers through a callback, so the whole screen is built inside it and a
        // non-manager never sees a view.
        UserAccess.isManager(this) { manager ->
            if (!manager) {
                finish()
                return@isManager
            }
            val root = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(32, 32, 32, 24)
                setBackgroundColor(Color.parseColor(UiStyle.BG))
            }
            val tvName = TextView(this).apply {
                textSize = 26f
                setTextColor(Color.parseColor(UiStyle.PRIMARY))
            }
            val tvCode = TextView(this).apply {
                textSize = 22f
                setPadding(0, 24, 0, 12)
            }
            root.addView(tvName)
            root.addView(tvCode)
            root.addView(TextView(this).apply {
                text = "Tento kód dej pracovníkům. Zadají ho při registraci a ty jejich žádost schválíš ve Správě týmu."
                textSize = 16f
                setTextColor(Color.parseColor(UiStyle.TEXT_SECONDARY))
            })
            setContentView(root)

            val companyId = CompanyData.companyId()
            db.collection("companies").document(companyId).get().addOnSuccessListener { doc ->
                val name = doc.getString("name") ?: "Firma"
                val code = doc.getString("joinCode").orEmpty()
                tvName.text = "🏢 $name"
                tvCode.text = "Firemní kód: ${code.ifBlank { "není nastaven" }}"
                // Each visit rewrites the code's entry with the firm's id and current name. A
                // blank code writes nothing.
                if (code.isNotBlank()) {
                    db.collection("companyCodes").document(code)
                        .set(mapOf("companyId" to companyId, "companyName" to name))
                }
            }
        }
    }
}
