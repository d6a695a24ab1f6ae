/*
 * Covers the history list of finished tasks and the leave requests screen. History must show only
 * done tasks that are not deleted, newest first, open the detail screen on click and trash a task
 * on long press. A leave needs a name and a date range, starts as pending and becomes approved
 * through its long-press menu. Once approved, it makes a new task planned within its days raise a
 * collision warning.
 */
package com.example.workdiary

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.example.workdiary.TestSupport.choose
import com.example.workdiary.TestSupport.click
import com.example.workdiary.TestSupport.db
import com.example.workdiary.TestSupport.dialog
import com.example.workdiary.TestSupport.dialogText
import com.example.workdiary.TestSupport.firm
import com.example.workdiary.TestSupport.follow
import com.example.workdiary.TestSupport.idle
import com.example.workdiary.TestSupport.launch
import com.example.workdiary.TestSupport.press
import com.example.workdiary.TestSupport.row
import com.example.workdiary.TestSupport.task
import com.example.workdiary.TestSupport.taskDoc
import com.example.workdiary.TestSupport.texts
import com.example.workdiary.TestSupport.toast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryLeavesTest {
    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun historyListsDoneTasksWithStateAndOpensDetail() {
        firm()
        // The larger timestamp puts this task above the one with timestamp 1.
        val approved = task("text" to "Oprava střechy", "isDone" to true, "taskStatus" to "approved", "doneBy" to "Petr", "timestamp" to 2L)
        task("text" to "Nátěr plotu", "isDone" to true, "taskStatus" to "pending", "doneBy" to "Jan", "timestamp" to 1L)
        task("text" to "Otevřený úkol")
        task("text" to "Smazaný úkol", "isDone" to true, "deleted" to true)

        val history = launch(HistoryActivity::class.java)
        val list = history.findViewById<RecyclerView>(R.id.rvHistoryTasks)
        // The open task and the deleted done task are both left out, which leaves 2 rows.
        assertEquals(2, list.adapter!!.itemCount)
        assertTrue(texts(row(list, 0)).startsWith("🟢 [POTVRZENO]\n🛠️ Úkol: Oprava střechy"))
        assertTrue(texts(row(list, 1)).startsWith("🔴 [ČEKÁ NA POTVRZENÍ]\n🛠️ Úkol: Nátěr plotu"))

        click(row(list, 0))
        // The detail screen gets the document id that task() returned.
        assertEquals(approved, follow(TaskDetailActivity::class.java).intent.getStringExtra("taskId"))

        // Long press opens the confirmation dialog, idle lets it appear, and pressing confirms it.
        // The task is marked as deleted rather than removed, and the row disappears.
        row(list, 0).performLongClick()
        idle()
        press(dialog())
        assertEquals(true, taskDoc(approved)["deleted"])
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun approvedLeaveWarnsWhenTaskIsPlannedOnIt() {
        firm()
        val leaves = launch(LeavesActivity::class.java)
        leaves.findViewById<EditText>(R.id.etLeaveDays).setText("10.3.2026 - 12.3.2026")
        click(leaves.findViewById(R.id.btnAddLeave))
        // Days without a name are refused, and the message shows the expected date format.
        assertEquals("Vyplň jméno a dny ve tvaru 5.3.2026 - 7.3.2026", toast())

        leaves.findViewById<EditText>(R.id.etLeaveName).setText("Petr")
        click(leaves.findViewById(R.id.btnAddLeave))
        val leave = CompanyData.collection(db, "leaves").get().result.documents.single()
        assertEquals("pending", leave.getString("status"))
        val list = leaves.findViewById<RecyclerView>(R.id.rvLeaves)
        assertTrue(texts(row(list, 0)).endsWith("⏳ Čeká na schválení"))

        row(list, 0).performLongClick()
        idle()
        // Option 0 of the long-press menu approves the leave.
        choose(dialog(), 0)
        // Reading through the reference again gets the stored state, not the earlier snapshot.
        assertEquals("approved", leave.reference.get().result.getString("status"))
        assertTrue(texts(row(list, 0)).endsWith("✅ Schváleno"))

        // A task early on the last day of the leave collides.
        val main = launch(MainActivity::class.java)
        click(main.findViewById(R.id.btnNewTask))
        val newTask = dialog()
        newTask.findViewById<EditText>(R.id.etTask).setText("Oprava střechy")
        // The leave's worker is the second of two names joined by " + ", so the collision check
        // has to look at each name.
        newTask.findViewById<EditText>(R.id.etWorker).setText("Jan + Petr")
        click(newTask.findViewById(R.id.btnPickDate))
        (dialog() as DatePickerDialog).updateDate(2026, 2, 12)
        press(dialog())
        (dialog() as TimePickerDialog).updateTime(6, 30)
        press(dialog())
        click(newTask.findViewById(R.id.btnAddTask))
        assertTrue(dialogText().contains("⚠ Kolize s dovolenou\n🏖️ Petr – Volno"))
    }
}
