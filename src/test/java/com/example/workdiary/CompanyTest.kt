/*
 * Covers how a firm comes into being and how workers join it. A new account with no profile sets
 * up a firm on a trial, a worker registers with a join code and waits for approval, and a worker
 * joins a firm whose plan is "legacy". The helpers fill the registration form by field hint and
 * find a profile by e-mail in the top-level users collection. Every test starts from
 * TestSupport.reset and shares the db and auth objects.
 */
package com.example.workdiary

import android.app.Activity
import android.widget.EditText
import com.example.workdiary.TestSupport.DAY
import com.example.workdiary.TestSupport.PASSWORD
import com.example.workdiary.TestSupport.account
import com.example.workdiary.TestSupport.auth
import com.example.workdiary.TestSupport.button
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
class CompanyTest {
    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Fields are found by the start of their hint rather than by id, so rewording a hint breaks
     * these tests. If no field matches, the cast of null to EditText throws.
     */
    private fun fill(activity: Activity, vararg hintsAndTexts: Pair<String, String>) {
        for ((hint, text) in hintsAndTexts) {
            (TestSupport.find(activity.window.decorView) { it is EditText && it.hint.startsWith(hint) } as EditText).setText(text)
        }
    }

    /** A worker asks to join with [code]; the app signs the new account out afterwards. */
    private fun register(code: String, email: String = "petr@firma.cz"): EmployeeRegisterActivity {
        // Signing out first makes the registration run as a visitor, not as the manager set up by
        // firm().
        auth.signOut()
        val activity = launch(EmployeeRegisterActivity::class.java)
        fill(activity, "Jméno" to "Petr Svoboda", "E-mail" to email, "Heslo" to PASSWORD, "Kód firmy" to code)
        click(button(activity.window.decorView, "Odeslat žádost"))
        return activity
    }

    /**
     * single fails unless exactly one profile carries the e-mail, so a registration that wrote a
     * duplicate profile would fail here.
     */
    private fun profile(email: String) =
        db.collection("users").get().result.documents.single { it.getString("email") == email }

    @Test
    fun newAccountSetsUpFirmOnTrial() {
        // A null profile gives an account with no user document, and login then sends it to
        // CompanySetupActivity.
        account("jana@firma.cz", null)
        launch(LoginActivity::class.java)
        val setup = follow(CompanySetupActivity::class.java)
        click(button(setup.window.decorView, "Založit firmu"))
        // An empty form is refused before anything is written.
        assertEquals("Vyplň název firmy a své jméno", toast())

        fill(setup, "Název firmy" to "Stavby s.r.o.", "Tvoje jméno" to "Jana Nováková")
        click(button(setup.window.decorView, "Založit firmu"))
        // After setup the app goes back through LoginActivity, which then forwards to
        // MainActivity.
        follow(LoginActivity::class.java)
        follow(MainActivity::class.java)

        val companyId = CompanyData.companyId()
        val company = db.collection("companies").document(companyId).get().result
        assertEquals("trial", company.getString("plan"))
        // The trial end is measured in days from now. 30 days minus the milliseconds the test took
        // still lies within the 0.01-day tolerance, which is 864 seconds.
        val trialDays = (company.getLong("trialEndsAt")!! - System.currentTimeMillis()) / DAY.toDouble()
        assertEquals(30.0, trialDays, 0.01)
        val code = company.getString("joinCode")!!
        assertTrue(code.matches(Regex("[A-Z0-9]{6}")))
        // The companyCodes entry maps the code back to the firm, which is how registration turns a
        // code into a companyId.
        assertEquals(companyId, db.collection("companyCodes").document(code).get().result.getString("companyId"))
        assertEquals("manager", profile("jana@firma.cz").getString("role"))
        // The directory entry is read through the firm-relative CompanyData.collection path and is
        // keyed by the new manager's uid.
        val directory = CompanyData.collection(db, "workerDirectory").document(auth.currentUser!!.uid).get().result
        assertEquals("Jana Nováková", directory.getString("name"))
    }

    @Test
    fun workerRegistersWithCodeAndWaitsInAdmin() {
        firm()
        // The code is stored in upper case, and the later registration with "abc123" shows that
        // the lookup accepts lower case too.
        db.collection("companyCodes").document("ABC123").set(mapOf("companyId" to "firm1", "companyName" to "Stavby s.r.o."))

        register("ZZZ999", "omyl@firma.cz")
        assertEquals("Firma s tímto kódem nebyla nalezena", toast())
        // The unusable account is removed again, so the e-mail stays free.
        assertTrue(auth.signInWithEmailAndPassword("omyl@firma.cz", PASSWORD).exception != null)

        register("abc123")
        assertEquals("Účet vytvořen. Čeká na schválení vedoucím.", toast())
        assertNull(auth.currentUser)
        val worker = profile("petr@firma.cz")
        assertEquals("firm1", worker.getString("companyId"))
        // A joining worker stays pending and inactive until a manager acts on the request.
        assertEquals(true, worker.getBoolean("pendingApproval"))
        assertEquals(false, worker.getBoolean("active"))

        // Signs back in as the manager from firm() so that the admin screen shows the waiting
        // worker.
        auth.signInWithEmailAndPassword("jana@firma.cz", PASSWORD)
        val admin = launch(AdminActivity::class.java)
        assertTrue(screen(admin).contains("Petr Svoboda\npetr@firma.cz\n⏳ ČEKÁ NA SCHVÁLENÍ • neaktivní"))
    }

    @Test
    fun companyScreenShowsCodeAndWorkerJoinsLegacyFirm() {
        firm(companyId = "legacy")
        // Overwrites the firm document with a fixed join code, so both the company screen and the
        // registration have a known code to use.
        db.collection("companies").document("legacy").set(mapOf("name" to "Moje firma", "joinCode" to "LEGACY", "plan" to "legacy"))
        val company = launch(CompanyActivity::class.java)
        assertTrue(screen(company).contains("🏢 Moje firma\nFiremní kód: LEGACY"))

        // A firm on the "legacy" plan also accepts new workers by code.
        register("LEGACY")
        assertEquals("legacy", profile("petr@firma.cz").getString("companyId"))
    }
}
