/*
 * Drives LoginActivity through its launcher intent. It checks input validation and its messages,
 * the redirect to MainActivity, refusal of a deactivated account, the move of firm-less profiles
 * into a shared "legacy" firm, and the blocked screen for an ended trial. The login helper signs
 * out, launches a fresh screen, fills both fields and clicks sign-in, so each attempt starts from
 * no user.
 */
package com.example.workdiary

import android.widget.EditText
import android.widget.TextView
import com.example.workdiary.TestSupport.DAY
import com.example.workdiary.TestSupport.PASSWORD
import com.example.workdiary.TestSupport.account
import com.example.workdiary.TestSupport.app
import com.example.workdiary.TestSupport.auth
import com.example.workdiary.TestSupport.click
import com.example.workdiary.TestSupport.db
import com.example.workdiary.TestSupport.firm
import com.example.workdiary.TestSupport.follow
import com.example.workdiary.TestSupport.launch
import com.example.workdiary.TestSupport.screen
import com.example.workdiary.TestSupport.toast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun setUp() = TestSupport.reset()

    private fun login(email: String, password: String = PASSWORD): LoginActivity {
        auth.signOut()
        // Uses the same intent the device launcher would send.
        val activity = launch(LoginActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        activity.findViewById<EditText>(R.id.etEmail).setText(email)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        click(activity.findViewById(R.id.btnLogin))
        return activity
    }

    @Test
    fun launcherOpensLoginScreen() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The manifest's launcher entry must be LoginActivity.
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        val activity = launch(LoginActivity::class.java, intent)
        assertTrue(screen(activity).contains("Zapomenuté heslo?"))
    }

    @Test
    fun signInRefusesBlankBadEmailAndWrongPassword() {
        account("petr@firma.cz", null)
        // The attempts run in order: blank fields, then a malformed address, then a wrong
        // password, then an unknown account, and each gets its own message.
        login("", "x")
        assertEquals("Vyplň e-mail a heslo", toast())
        login("petr.firma.cz")
        assertEquals("Zadej platnou e-mailovou adresu", toast())
        login("petr@firma.cz", "spatne")
        assertEquals("Nesprávný e-mail nebo heslo.", toast())
        login("nikdo@firma.cz")
        assertEquals("Účet s tímto e-mailem nebyl nalezen.", toast())
        // login signs out before each attempt, so this checks only that the last refused attempt
        // leaves nobody signed in.
        assertNull(auth.currentUser)
    }

    @Test
    fun validSignInOpensTaskList() {
        firm()
        login("jana@firma.cz")
        follow(MainActivity::class.java)
    }

    @Test
    fun deactivatedAccountIsSignedOut() {
        account("petr@firma.cz", mapOf("role" to "worker", "active" to false, "companyId" to "firm1"))
        val activity = login("petr@firma.cz")
        assertEquals("Tento účet byl vedoucím deaktivován", toast())
        assertNull(auth.currentUser)
        // After a refusal the button is enabled again, so the user can retry.
        assertTrue(activity.findViewById<TextView>(R.id.btnLogin).isEnabled)
    }

    @Test
    fun accountWithoutCompanyMovesIntoLegacyFirm() {
        // These profiles have no companyId, which is what sends them into the legacy firm.
        val worker = account("petr@firma.cz", mapOf("role" to "worker", "active" to true))
        // The name sits in the top-level workerDirectory, not under a firm, and must be copied
        // into the profile's displayName during the move.
        db.collection("workerDirectory").document(worker).set(mapOf("name" to "Petr Svoboda", "active" to true))
        val manager = account("jana@firma.cz", mapOf("role" to "manager", "active" to true))
        login("jana@firma.cz")
        follow(MainActivity::class.java)

        assertEquals("legacy", CompanyData.companyId())
        assertEquals("legacy", db.collection("companies").document("legacy").get().result.getString("plan"))
        // Logging in one manager moves every firm-less profile, the worker's included, into the
        // "legacy" firm.
        assertEquals("legacy", db.collection("users").document(manager).get().result.getString("companyId"))
        val workerProfile = db.collection("users").document(worker).get().result
        assertEquals("legacy", workerProfile.getString("companyId"))
        assertEquals("Petr Svoboda", workerProfile.getString("displayName"))

        // Another account without a firm joins it later; the firm keeps its owner and start.
        val legacy = db.collection("companies").document("legacy")
        val firmBefore = legacy.get().result.data
        assertEquals(manager, firmBefore!!["ownerUid"])
        account("eva@firma.cz", mapOf("role" to "manager", "active" to true))
        login("eva@firma.cz")
        follow(MainActivity::class.java)
        // The document must be identical afterwards, so the second move may not overwrite ownerUid
        // or any other field.
        assertEquals(firmBefore, legacy.get().result.data)
    }

    @Test
    fun endedTrialOpensBlockedScreen() {
        // The trial ended one day ago.
        firm(trialEndsAt = System.currentTimeMillis() - DAY)
        login("jana@firma.cz")
        val blocked = follow(SubscriptionBlockedActivity::class.java)
        assertTrue(screen(blocked).contains("30denní zkušební období skončilo."))
        // Checking again goes through the same check, which still refuses.
        click(TestSupport.button(blocked.window.decorView, "🔄 Zkontrolovat znovu"))
        follow(LoginActivity::class.java)
        follow(SubscriptionBlockedActivity::class.java)
    }

    @Test
    fun passwordResetForKnownEmail() {
        account("petr@firma.cz", null)
        // An empty login is used only to open the screen; its blank-field toast is overwritten by
        // the next one.
        val activity = login("", "")
        activity.findViewById<EditText>(R.id.etEmail).setText("petr@firma.cz")
        click(activity.findViewById(R.id.btnForgotPassword))
        // The reset message names the address that was typed.
        assertEquals("Odkaz pro změnu hesla jsme poslali na petr@firma.cz. Zkontroluj i spam.", toast())
    }
}
