package com.example.workdiary

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Helpers shared by the tests: the stand-ins' data, the main looper, screens and dialogs. */
object TestSupport {
    const val PASSWORD = "heslo123"
    const val DAY = 86_400_000L

    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()
    val auth: FirebaseAuth get() = FirebaseAuth.getInstance()
    val app: android.app.Application get() = ApplicationProvider.getApplicationContext()

    fun reset() {
        db.reset()
        auth.reset()
        // FileProvider keeps each authority's folders for the process; every test has its own.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** An account as the firm's web portal makes it; it stays signed in. Returns its uid. */
    fun account(email: String, profile: Map<String, Any>?): String {
        auth.createUserWithEmailAndPassword(email, PASSWORD)
        val uid = auth.currentUser!!.uid
        if (profile != null) db.collection("users").document(uid).set(profile + ("email" to email))
        return uid
    }

    /** Firm [companyId] on the given plan with a signed-in member of [role]; returns the uid. */
    fun firm(
        companyId: String = "firm1",
        role: String = "manager",
        name: String = "Jana Nováková",
        plan: String = "trial",
        trialEndsAt: Long = System.currentTimeMillis() + 10 * DAY
    ): String {
        db.collection("companies").document(companyId).set(
            mapOf("name" to "Stavby s.r.o.", "joinCode" to "ABC123", "active" to true, "plan" to plan, "trialEndsAt" to trialEndsAt)
        )
        val uid = account(
            "${name.substringBefore(' ').lowercase()}@firma.cz",
            mapOf("displayName" to name, "role" to role, "active" to true, "companyId" to companyId, "companyName" to "Stavby s.r.o.")
        )
        CompanyData.setCompanyId(app, companyId)
        CompanyData.collection(db, "workerDirectory").document(uid).set(mapOf("name" to name, "active" to true))
        idle()
        return uid
    }

    /** Adds a task to the signed-in firm's "tasks" and returns its id. */
    fun task(vararg fields: Pair<String, Any>): String {
        val ref = CompanyData.collection(db, "tasks").document()
        ref.set(mapOf<String, Any>("text" to "Úkol", "worker" to "Petr", "isDone" to false, "deleted" to false, "timestamp" to 1L) + fields)
        idle()
        return ref.id
    }

    fun taskDoc(id: String): Map<String, Any> = CompanyData.collection(db, "tasks").document(id).get().result.data!!

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get().also { idle() }

    /** The activity the app started last, created as Android would from its intent. */
    fun <T : Activity> follow(type: Class<T>): T {
        idle()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(type.name, intent?.component?.className)
        return launch(type, intent)
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Every text in the view tree, one line each. */
    fun texts(view: View): String = when (view) {
        is TextView -> view.text.toString()
        is ViewGroup -> (0 until view.childCount).map { texts(view.getChildAt(it)) }.filter { it.isNotBlank() }.joinToString("\n")
        else -> ""
    }

    fun screen(activity: Activity): String = texts(activity.window.decorView)

    fun dialogText(d: Dialog = dialog()): String = texts(d.window!!.decorView)

    fun click(view: View) {
        view.performClick()
        idle()
    }

    fun press(d: Dialog, which: Int = DialogInterface.BUTTON_POSITIVE) {
        val button: Button = when (d) {
            is androidx.appcompat.app.AlertDialog -> d.getButton(which)
            else -> (d as android.app.AlertDialog).getButton(which)
        }
        click(button)
    }

    /** Taps row [index] of a dialog's list. */
    fun choose(d: Dialog, index: Int) {
        val list: ListView = when (d) {
            is androidx.appcompat.app.AlertDialog -> d.listView
            else -> (d as android.app.AlertDialog).listView
        }
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        idle()
    }

    /** The button in the view tree whose text starts with [label]. */
    fun button(root: View, label: String): Button =
        find(root) { it is Button && it.text.startsWith(label) } as Button

    /** Row [index] of a list, laid out as on a tall phone screen. */
    fun row(list: RecyclerView, index: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return list.getChildAt(index)
    }

    fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }
}
