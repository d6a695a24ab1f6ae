/*
 * Exercises MainActivity's task list and its dialogs: sort order, worker filter and today's
 * summary, the new-task form and its leave collision warning, completion with repeat and
 * after-photo rules, moving, starting, asking for help, trashing, a weather-aware "what now"
 * ranking, and tomorrow's list. The helpers write task and directory documents under the firm path
 * from CompanyData.collection and call idle() after each write, before anything is asserted. cards
 * reads the RecyclerView rows in layout order. pickDate answers the date dialog before the time
 * dialog, because picking a date opens the time picker.
 */
package com.example.workdiary

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.workdiary.TestSupport.DAY
import com.example.workdiary.TestSupport.app
import com.example.workdiary.TestSupport.choose
import com.example.workdiary.TestSupport.click
import com.example.workdiary.TestSupport.db
import com.example.workdiary.TestSupport.dialog
import com.example.workdiary.TestSupport.dialogText
import com.example.workdiary.TestSupport.firm
import com.example.workdiary.TestSupport.find
import com.example.workdiary.TestSupport.idle
import com.example.workdiary.TestSupport.launch
import com.example.workdiary.TestSupport.press
import com.example.workdiary.TestSupport.task
import com.example.workdiary.TestSupport.taskDoc
import com.example.workdiary.TestSupport.toast
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = TestSupport.reset()

    private fun main(): MainActivity = launch(MainActivity::class.java)

    /**
     * active lets a test add a worker who must stay out of the filter and the summary.
     */
    private fun worker(name: String, active: Boolean = true) {
        CompanyData.collection(db, "workerDirectory").document().set(mapOf("name" to name, "active" to active))
        idle()
    }

    /** Today (or [days] from today) at [hour]:[minute]. */
    private fun at(days: Int, hour: Int, minute: Int = 0): Long = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, days)
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * m is 1-based and is turned into Calendar's 0-based month, so m = 3 sets month index 2.
     */
    private fun millis(y: Int, m: Int, d: Int, h: Int, min: Int): Long =
        Calendar.getInstance().apply { set(y, m - 1, d, h, min, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis

    /** The task cards as laid out, top to bottom. */
    private fun cards(a: MainActivity): List<View> {
        val rv = a.findViewById<RecyclerView>(R.id.rvTasks)
        // row yields the laid-out view of each adapter position.
        return (0 until rv.adapter!!.itemCount).map { TestSupport.row(rv, it) }
    }

    private fun titles(a: MainActivity) = cards(a).map { it.findViewById<TextView>(R.id.tvTaskText).text.toString() }

    /**
     * first throws if no card has exactly this title.
     */
    private fun card(a: MainActivity, text: String) =
        cards(a).first { it.findViewById<TextView>(R.id.tvTaskText).text.toString() == text }

    /** Answers the date picker and then the time picker that follows it. */
    private fun pickDate(y: Int, m: Int, d: Int, h: Int, min: Int) {
        (dialog() as DatePickerDialog).also { it.updateDate(y, m - 1, d); press(it) }
        (dialog() as TimePickerDialog).also { it.updateTime(h, min); press(it) }
    }

    /** Ticks rows of the new-task dialog's worker choice. */
    private fun pickWorkers(form: View, vararg rows: Int) {
        // Clicking the worker field opens a multi-choice dialog. Each listed row is ticked, then
        // the dialog is confirmed.
        click(form.findViewById(R.id.etWorker))
        val choice = dialog()
        rows.forEach { choose(choice, it) }
        press(choice)
    }

    /** A task with a fixed id; the stand-in's queries return documents in id order. */
    private fun put(id: String, vararg fields: Pair<String, Any>) {
        // Later pairs in a map sum override earlier ones, so fields can replace the default worker
        // and isDone.
        CompanyData.collection(db, "tasks").document(id).set(mapOf<String, Any>("worker" to "Jana Nováková", "isDone" to false) + fields)
        idle()
    }

    /**
     * Returns every stored task in the firm, including done and deleted ones.
     */
    private fun savedTasks() = CompanyData.collection(db, "tasks").get().result.documents

    @Test
    fun listSortsByDueTimeFiltersByWorkerAndSummarisesToday() {
        firm()
        worker("Zdeněk Malý")
        // The lower-case name checks case-insensitive ordering. A plain String compare would put
        // "Jana" (J is 74) before "adam" (a is 97), but the expected lists put "adam" first.
        worker("adam Král")
        // An inactive worker may not appear in the filter.
        worker("Ivo Starý", active = false)
        val a = main()
        val empty = a.findViewById<TextView>(R.id.tvEmpty)
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals("📅 Na dnešek nejsou naplánované žádné úkoly", a.findViewById<TextView>(R.id.tvDailyInfo).text.toString())

        // Ids run against the expected order, so only the sorting can bring it about.
        put("a", "text" to "Bez termínu", "worker" to "Petr", "timestamp" to 0L)
        put("b", "text" to "Pozdě", "worker" to "Zdeněk Malý", "dueTimestamp" to at(0, 10, 30), "timestamp" to 1L)
        // b, c and d are due today, and a has no due time. c and d tie at 09:00, and the lower
        // timestamp (2 before 5) puts d first. The undated a goes last even though its id sorts
        // first.
        put("c", "text" to "Brzy", "worker" to "Zdeněk Malý + adam Král", "dueTimestamp" to at(0, 9), "timestamp" to 5L)
        put("d", "text" to "Brzy dřív zadaný", "dueTimestamp" to at(0, 9), "timestamp" to 2L)
        // Deleted and done tasks are left out of both the list and the summary.
        task("text" to "Smazaný", "dueTimestamp" to at(0, 8), "deleted" to true)
        task("text" to "Hotový", "dueTimestamp" to at(0, 8), "isDone" to true)

        assertEquals(View.GONE, empty.visibility)
        assertEquals(listOf("Brzy dřív zadaný", "Brzy", "Pozdě", "Bez termínu"), titles(a))
        // The count 3 is b, c and d. The names are the workers of those three tasks, each name
        // once, with the multi-worker string split into its names and sorted case-insensitively.
        assertEquals(
            "📅 Dnes: 3 úkolů • 👷 adam Král, Jana Nováková, Zdeněk Malý",
            a.findViewById<TextView>(R.id.tvDailyInfo).text.toString()
        )

        val filter = a.findViewById<Spinner>(R.id.workerFilter)
        val names = (0 until filter.adapter.count).map { filter.adapter.getItem(it).toString() }
        // The first entry stands for all workers. After it come the names, sorted the same way as
        // the summary.
        assertEquals(listOf("Všichni", "adam Král", "Jana Nováková", "Zdeněk Malý"), names)
        filter.setSelection(1)
        idle()
        // Only c lists the chosen worker, as the second of two names.
        assertEquals(listOf("Brzy"), titles(a))
        filter.setSelection(0)
        idle()
        assertEquals(4, titles(a).size)

        // The parser takes the "v HH:mm" form, reads a bare date as midnight and returns 0 for
        // text it cannot parse.
        assertEquals(millis(2026, 3, 5, 14, 30), a.getCalendarTime("5.3.2026 v 14:30"))
        assertEquals(millis(2026, 3, 5, 0, 0), a.getCalendarTime("5.3.2026"))
        assertEquals(0L, a.getCalendarTime("Bez termínu"))
    }

    @Test
    fun newTaskIsSavedWithItsFieldsButNotWithoutText() {
        firm()
        worker("Petr Svoboda")
        val a = main()
        click(a.findViewById(R.id.btnNewTask))
        val form = dialog()
        val add = form.findViewById<View>(R.id.btnAddTask)
        click(add)
        assertEquals("Napiš, co je potřeba udělat", toast())
        // Empty text is refused with a toast, and nothing is stored.
        assertTrue(savedTasks().isEmpty())

        form.findViewById<EditText>(R.id.etTask).setText("Opravit střechu")
        // Rows 0 and 1 are saved as two names joined by " + ".
        pickWorkers(form.window!!.decorView, 0, 1)
        form.findViewById<EditText>(R.id.etNote).setText("Vzít žebřík")
        // Blank lines are dropped and the rest are trimmed, which gives two checklist items, both
        // not done.
        form.findViewById<EditText>(R.id.etChecklist).setText("Sundat tašky\n\n  Položit fólii ")
        // Position 2 of the priority spinner stores "Urgentní", and position 1 of the repeat
        // spinner stores "Každý den".
        form.findViewById<Spinner>(R.id.spPriority).setSelection(2)
        form.findViewById<Spinner>(R.id.spRepeat).setSelection(1)
        click(form.findViewById(R.id.btnPickDate))
        pickDate(2026, 3, 5, 14, 30)
        listOf(R.id.cbOutdoor, R.id.cbRequireAfterPhoto, R.id.cbWorkBundle).forEach { form.findViewById<CheckBox>(it).isChecked = true }
        click(add)

        val saved = savedTasks().single().data!!
        assertEquals("Opravit střechu", saved["text"])
        assertEquals("Jana Nováková + Petr Svoboda", saved["worker"])
        assertEquals("Vzít žebřík", saved["note"])
        assertEquals(listOf(mapOf("text" to "Sundat tašky", "done" to false), mapOf("text" to "Položit fólii", "done" to false)), saved["checklist"])
        assertEquals("Urgentní", saved["priority"])
        assertEquals("Každý den", saved["repeatMode"])
        assertEquals("5.3.2026 v 14:30", saved["date"])
        // The due time is the same instant as the picked date text, so both fields describe one
        // moment.
        assertEquals(millis(2026, 3, 5, 14, 30), saved["dueTimestamp"])
        assertEquals(true, saved["outdoorWork"])
        assertEquals(true, saved["requireAfterPhoto"])
        assertEquals(true, saved["workBundle"])
        assertEquals(false, saved["isDone"])
        assertEquals("new", saved["workStatus"])
        assertEquals("Jana Nováková", saved["createdByName"])
        // The form closes only after a successful save.
        assertFalse(form.isShowing)
    }

    @Test
    fun approvedLeaveOnTheDateWarnsAndSavesOnlyWhenConfirmed() {
        firm()
        worker("Petr Svoboda")
        val leaves = CompanyData.collection(db, "leaves")
        leaves.document().set(mapOf("worker" to "Petr Svoboda", "dateFrom" to "4.3.2026 v 00:00", "dateTo" to "6.3.2026 v 23:59", "status" to "approved", "reason" to "Dovolená"))
        // Both leaves cover the picked day, but only the approved one may be reported.
        leaves.document().set(mapOf("worker" to "Petr Svoboda", "dateFrom" to "1.3.2026 v 00:00", "dateTo" to "9.3.2026 v 23:59", "status" to "pending", "reason" to "Nemoc"))
        val a = main()
        click(a.findViewById(R.id.btnNewTask))
        val form = dialog()
        form.findViewById<EditText>(R.id.etTask).setText("Fasáda")
        // Row 1 of the choice is the directory worker added above.
        pickWorkers(form.window!!.decorView, 1)
        click(form.findViewById(R.id.btnPickDate))
        pickDate(2026, 3, 5, 8, 0)
        click(form.findViewById(R.id.btnAddTask))

        val warning = dialogText()
        assertTrue(warning, warning.contains("⚠ Kolize s dovolenou") && warning.contains("🏖️ Petr Svoboda – Dovolená"))
        assertFalse(warning.contains("Nemoc"))
        // Nothing is stored while the warning is open; confirming it saves the task.
        assertTrue(savedTasks().isEmpty())
        press(dialog())
        assertEquals("Petr Svoboda", savedTasks().single().getString("worker"))
    }

    @Test
    fun doneAsksWhoDidItRepeatsAndNeedsAnAfterPhoto() {
        firm()
        worker("Petr Svoboda")
        // A daily task due tomorrow at 07:00.
        val daily = task("text" to "Zalít", "repeatMode" to "Každý den", "dueTimestamp" to at(1, 7))
        // Needs an after photo, and so far only a "before" attachment exists.
        val photo = task("text" to "Omítka", "requireAfterPhoto" to true, "dueTimestamp" to at(2, 7))
        val attachments = CompanyData.collection(db, "tasks").document(photo).collection("attachments")
        attachments.document().set(mapOf("phase" to "before"))
        val a = main()

        click(card(a, "Zalít").findViewById(R.id.btnDone))
        val who = dialog() as android.app.AlertDialog
        choose(who, 0)
        // Ticking row 0 also ticks rows 1 and 2, and doneBy then lists both names.
        assertTrue((1..2).all { who.listView.isItemChecked(it) })
        press(who)
        val done = taskDoc(daily)
        assertEquals(true, done["isDone"])
        assertEquals("Jana Nováková + Petr Svoboda", done["doneBy"])
        // A finished task waits for approval as "pending".
        assertEquals("pending", done["taskStatus"])
        val next = savedTasks().single { it.getString("repeatedFromTaskId") == daily }
        // The copy is due one day after the original: at(1, 7) becomes at(2, 7).
        assertEquals(at(2, 7), next.getLong("dueTimestamp"))
        assertEquals(false, next.getBoolean("isDone"))
        // The new occurrence shows on the list under the same title.
        assertTrue(titles(a).contains("Zalít"))

        click(card(a, "Omítka").findViewById(R.id.btnDone))
        val who2 = dialog() as android.app.AlertDialog
        choose(who2, 2)
        press(who2)
        assertEquals("📸 Tento úkol vyžaduje fotku PO dokončení. Přidej ji nejdřív v detailu úkolu.", toast())
        assertEquals(false, taskDoc(photo)["isDone"])
        // Without an after photo the task stays open and the dialog stays up, so the same dialog
        // can be confirmed again.
        assertTrue(who2.isShowing)
        attachments.document().set(mapOf("phase" to "after"))
        // With an "after" attachment present, the same dialog now completes the task.
        press(who2)
        assertEquals("Petr Svoboda", taskDoc(photo)["doneBy"])

        // A daily task saved from the dialog without a date has no deadline to repeat from.
        click(a.findViewById(R.id.btnNewTask))
        val form = dialog()
        form.findViewById<EditText>(R.id.etTask).setText("Zamést dvůr")
        form.findViewById<Spinner>(R.id.spRepeat).setSelection(1)
        // Repeat is set but no date is picked, so the task has no due time.
        click(form.findViewById(R.id.btnAddTask))
        val swept = savedTasks().single { it.getString("text") == "Zamést dvůr" }.id
        click(card(a, "Zamést dvůr").findViewById(R.id.btnDone))
        val who3 = dialog() as android.app.AlertDialog
        choose(who3, 0)
        press(who3)
        assertEquals(true, taskDoc(swept)["isDone"])
        // No repeated copy may be created for it.
        assertTrue(savedTasks().none { it.getString("text") == "Zamést dvůr" && it.id != swept })
    }

    @Test
    fun moveSavesTheReasonAndThenTheNewDate() {
        firm()
        val id = task("text" to "Plot", "date" to "1.3.2026 v 10:00", "dueTimestamp" to millis(2026, 3, 1, 10, 0))
        val a = main()
        click(card(a, "Plot").findViewById(R.id.btnMove))
        press(dialog())
        // An empty reason is refused.
        assertEquals("Musíš uvést důvod přesunu!", toast())
        val ask = dialog()
        (find(ask.window!!.decorView) { it is EditText } as EditText).setText("Chybí materiál")
        press(ask)
        // The reason is stored before the date pickers open.
        assertEquals("Chybí materiál", taskDoc(id)["reasonForMove"])
        pickDate(2026, 4, 10, 7, 5)
        val moved = taskDoc(id)
        // Hour and minute are written as two digits each.
        assertEquals("10.4.2026 v 07:05", moved["date"])
        assertEquals(millis(2026, 4, 10, 7, 5), moved["dueTimestamp"])
    }

    @Test
    fun startMarksWorkInProgressAndRequestAsksForHelp() {
        firm()
        val id = task("text" to "Komín")
        val a = main()
        click(card(a, "Komín").findViewById(R.id.btnStart))
        assertEquals("in_progress", taskDoc(id)["workStatus"])
        // Once work has started, the start button is hidden.
        assertEquals(View.GONE, card(a, "Komín").findViewById<View>(R.id.btnStart).visibility)

        click(card(a, "Komín").findViewById(R.id.btnRequest))
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup item is found by its title and its listener is called through the shadow, as a
        // tap would do.
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == "🤝 Pomoc / ⏳ Nestíhám" }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        idle()
        val requests = dialog()
        assertTrue(dialogText(requests).contains("🤝 Potřebuji pomoc"))
        // Option 0 of the request dialog sets the help flag.
        choose(requests, 0)
        assertEquals(true, taskDoc(id)["helpRequested"])
    }

    @Test
    fun longPressMovesTaskToTrashAfterConfirmation() {
        firm()
        val id = task("text" to "Stará zakázka")
        val a = main()
        card(a, "Stará zakázka").performLongClick()
        idle()
        assertTrue(dialogText().contains("Přesunout do koše?"))
        press(dialog())
        assertEquals(true, taskDoc(id)["deleted"])
        assertTrue(titles(a).isEmpty())
        // With no tasks left, the empty-state text shows again.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvEmpty).visibility)
    }

    @Test
    fun whatNowRanksOutdoorWorkLowerInBadWeather() {
        firm()
        // A local HTTP server on a free port answers the forecast call. The first day has 12.0
        // precipitation and the second 0.0, with equal wind.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v1/forecast") { ex ->
            val body = """{"daily":{"precipitation_sum":[12.0,0.0],"wind_speed_10m_max":[10.0,10.0]}}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // Permission and a simulated fix let the app ask for weather at a known position.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 50.08; longitude = 14.42; time = System.currentTimeMillis()
            })
            // The preference points the weather base URL at the local server. commit writes
            // synchronously, so the value is in place before the launch.
            app.getSharedPreferences("workdiary_settings", Context.MODE_PRIVATE).edit()
                .putString("weatherBaseUrl", "http://127.0.0.1:${server.address.port}").commit()
            // Ids in this order put the outdoor task first whenever the scores tie.
            put("a", "text" to "Venku", "outdoorWork" to true)
            put("b", "text" to "Uvnitř")
            // A task for another worker is left out of the ranking.
            put("c", "text" to "Cizí", "worker" to "Petr")
            val a = main()
            val until = System.currentTimeMillis() + 10_000
            // Weather loads asynchronously, so the test polls for up to 10 seconds and runs idle
            // every 50 ms.
            while (a.weatherDays.isEmpty() && System.currentTimeMillis() < until) {
                Thread.sleep(50)
                idle()
            }
            // The first day counts as bad for outdoor work because of the 12.0 precipitation.
            assertTrue(a.weatherDays.first().badForOutdoor)

            click(a.findViewById(R.id.btnWhatNow))
            val text = dialogText()
            // The indoor task ranks first although the outdoor task's id comes first, so the
            // weather penalty decides the order.
            assertTrue(text, text.contains("1. Uvnitř  •  🟢 připraveno") && text.contains("2. Venku  •  🌤️ venkovní práce"))
            assertFalse(text.contains("Cizí"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun tomorrowListsOpenTasksDueTomorrow() {
        firm()
        val a = main()
        click(a.findViewById(R.id.btnTomorrow))
        // With no tasks, the dialog shows the empty message.
        assertTrue(dialogText().contains("Na zítřek nejsou naplánované žádné úkoly."))
        press(dialog())

        task("text" to "Lešení", "worker" to "Petr + Jana", "dueTimestamp" to at(1, 8))
        // This task has no due timestamp, only date text in the app's pattern, and it still counts
        // as due tomorrow.
        task("text" to "Okna", "date" to SimpleDateFormat(MainActivity.DATE_TIME_PATTERN, Locale.getDefault()).format(Date(at(1, 15))))
        task("text" to "Dnes", "dueTimestamp" to at(0, 8))
        task("text" to "Pozítří", "dueTimestamp" to at(2, 8))
        task("text" to "Hotovo", "dueTimestamp" to at(1, 9), "isDone" to true)
        click(a.findViewById(R.id.btnTomorrow))
        val lines = dialogText().lines().filter { it.startsWith("•") }
        // The lines are compared as a set because their order is not fixed. Today's, the day after
        // tomorrow's and the done task are all left out.
        assertEquals(setOf("• Lešení — Petr + Jana", "• Okna — Petr"), lines.toSet())
    }
}
