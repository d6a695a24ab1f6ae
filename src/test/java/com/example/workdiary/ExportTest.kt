/*
 * Checks the admin CSV export. A task is seeded in the top-level tasks collection and another
 * under a different firm as decoys, then two tasks go into the signed-in firm. The test follows
 * the chooser to the Intent it wraps, takes the stream URI, reads the file back through the
 * ContentResolver and expects only the firm's two tasks.
 */
package com.example.workdiary

import android.content.Intent
import android.net.Uri
import com.example.workdiary.TestSupport.app
import com.example.workdiary.TestSupport.button
import com.example.workdiary.TestSupport.click
import com.example.workdiary.TestSupport.db
import com.example.workdiary.TestSupport.firm
import com.example.workdiary.TestSupport.launch
import com.example.workdiary.TestSupport.task
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The CSV export holds the signed-in firm's tasks, shared through the FileProvider. */
@RunWith(RobolectricTestRunner::class)
class ExportTest {
    @Before
    fun setUp() = TestSupport.reset()

    @Suppress("DEPRECATION")
    @Test
    fun exportSharesExactlyTheFirmsTasks() {
        // Neither decoy belongs to the firm that firm() creates, so neither may appear in the
        // file.
        db.collection("tasks").document("old").set(mapOf("text" to "Úkol firmy legacy"))
        db.collection("companies").document("firm2").collection("tasks").document("x").set(mapOf("text" to "Jiná firma"))
        firm()
        // The text holds both the field separator and a line break, so it checks how the export
        // escapes them.
        task("text" to "Oprava; střechy\nrychle", "worker" to "Petr + Jan", "date" to "5.3.2026 v 14:30", "taskStatus" to "approved", "doneBy" to "Petr", "priority" to "Urgentní")
        task("text" to "Nátěr plotu")

        val admin = launch(AdminActivity::class.java)
        click(button(admin.window.decorView, "📤 Export"))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI must come from the app's FileProvider authority.
        assertEquals("content://com.example.workdiary.files", "${uri.scheme}://${uri.authority}")
        val lines = app.contentResolver.openInputStream(uri)!!.bufferedReader().readLines()
        assertEquals("Ukol;Pracovnik;Termin;Stav;Dokoncil;Priorita", lines.first())
        // The semicolon becomes a comma and the line break a space, so each task stays on one line
        // with six fields. Missing fields stay empty. Rows are sorted because the export order is
        // not fixed.
        assertEquals(
            listOf("Nátěr plotu;Petr;;;;", "Oprava, střechy rychle;Petr + Jan;5.3.2026 v 14:30;approved;Petr;Urgentní"),
            lines.drop(1).sorted()
        )
    }
}
