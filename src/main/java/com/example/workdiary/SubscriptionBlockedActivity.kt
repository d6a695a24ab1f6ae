/*
 * Builds a lock screen in code for when the company subscription is inactive, driven by two intent
 * extras: "reason", which falls back to a default text, and "isManager", which defaults to false.
 * Managers see renewal instructions and a button that opens the renewal page in the browser, while
 * other users are told to contact their manager. Both roles can return to LoginActivity to check
 * again, or sign out of FirebaseAuth first and then return to it.
 */
package com.example.workdiary

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth

class SubscriptionBlockedActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val isManager = intent.getBooleanExtra("isManager", false)
        val reason = intent.getStringExtra("reason") ?: "Předplatné firmy není aktivní."
        // Converts 24 dp to pixels; at a density of 2.0 this gives 48 px, reused as the outer
        // padding and as the gap between text blocks.
        val padding = (24 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(Color.parseColor("#F6F8FC"))
        }

        // Views appear top to bottom in the order of these addView calls.
        root.addView(TextView(this).apply {
            text = "🔒 WorkDiary je dočasně uzamčen"
            textSize = 27f
            setTextColor(Color.parseColor("#1565C0"))
        })
        root.addView(TextView(this).apply {
            text = reason
            textSize = 18f
            setPadding(0, padding, 0, 12)
        })
        root.addView(TextView(this).apply {
            text = if (isManager) {
                "Vaše data zůstávají bezpečně uložená a nic se nemaže. Pro pokračování obnovte předplatné na portal.example. Po potvrzení platby se aplikace znovu odemkne se všemi původními daty."
            } else {
                "Vaše data zůstávají bezpečně uložená a nic se nemaže. Obraťte se na vedoucího firmy, který může předplatné obnovit."
            }
            textSize = 16f
            setPadding(0, 0, 0, padding)
        })

        // Only the manager gets a button that opens the renewal page in the browser.
        if (isManager) {
            root.addView(MaterialButton(this).apply {
                text = "💳 Obnovit předplatné na portal.example"
                setOnClickListener {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/account.html")))
                }
            })
        }

        root.addView(TextView(this).apply {
            text = "WorkDiary • verze 10.8.3"
            textSize = 13f
            setPadding(0, 0, 0, 12)
        })
        root.addView(MaterialButton(this).apply {
            text = "🔄 Zkontrolovat znovu"
            setOnClickListener {
                // CLEAR_TOP reuses a LoginActivity already in the task and drops the activities
                // above it, and finish() removes this screen so Back cannot return here; the
                // session is kept so the login screen can check the subscription again.
                startActivity(Intent(this@SubscriptionBlockedActivity, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
                finish()
            }
        })
        root.addView(MaterialButton(this).apply {
            text = "Odhlásit se"
            setOnClickListener {
                // Sign-out runs before the login screen starts, so that screen finds no current
                // user; CLEAR_TASK empties the whole back stack.
                FirebaseAuth.getInstance().signOut()
                startActivity(Intent(this@SubscriptionBlockedActivity, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
        })
        setContentView(root)
    }
}
