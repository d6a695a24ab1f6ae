/*
 * Robolectric JUnit tests that drive the app's screens, the task watcher service and the morning
 * alarm receiver, checking both the stored documents and what the user sees. Each test starts from
 * the state that setUp resets, seeds records through the TestSupport helpers or CompanyData
 * collections, launches a screen, acts on its views and then asserts on document fields, shown
 * texts, toasts, dialogs and notifications. The private helpers walk the view tree: all collects
 * matching views depth-first, and shownIn, box, chart, rows and taskRow build on it to turn a
 * region of the screen into a string that can be compared. Dialog steps depend on call order: a
 * click opens a dialog, and the test then calls dialog() with choose, input or press before the
 * next action.
 */
package com.example.workdiary

import android.app.Activity
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.workdiary.TestSupport.DAY
import com.example.workdiary.TestSupport.app
import com.example.workdiary.TestSupport.button
import com.example.workdiary.TestSupport.choose
import com.example.workdiary.TestSupport.click
import com.example.workdiary.TestSupport.db
import com.example.workdiary.TestSupport.dialog
import com.example.workdiary.TestSupport.dialogText
import com.example.workdiary.TestSupport.find
import com.example.workdiary.TestSupport.firm
import com.example.workdiary.TestSupport.idle
import com.example.workdiary.TestSupport.launch
import com.example.workdiary.TestSupport.press
import com.example.workdiary.TestSupport.screen
import com.example.workdiary.TestSupport.task
import com.example.workdiary.TestSupport.taskDoc
import com.example.workdiary.TestSupport.texts
import com.example.workdiary.TestSupport.toast
import java.awt.image.BufferedImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric runs every test on the JVM with Android framework classes, so views, dialogs,
 * notifications and alarms can be read back through shadowOf.
 */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Runs before each test so records and notifications from one test do not leak into the next.
     */
    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Opens the detail screen with the taskId extra it reads; the launched activity is returned
     * for view lookups.
     */
    private fun detail(taskId: String) =
        launch(TaskDetailActivity::class.java, Intent(app, TaskDetailActivity::class.java).putExtra("taskId", taskId))

    /** The texts shown inside [view], one line each (images and bars left out). */
    private fun shownIn(view: View) = all(view) { it is TextView }.joinToString("\n") { (it as TextView).text }

    /**
     * Looks up a container by id and flattens every TextView under it, including the container
     * itself if it is one.
     */
    private fun box(activity: Activity, id: Int) = shownIn(activity.findViewById(id))

    /**
     * Pre-order depth-first search: the view itself comes first if it matches, then each child
     * subtree in child order. For a LinearLayout holding a TextView and a nested group with two
     * TextViews, a TextView match returns the first TextView and then the two nested ones, so
     * on-screen order is kept.
     */
    private fun all(view: View, match: (View) -> Boolean): List<View> =
        (if (match(view)) listOf(view) else emptyList()) +
            (if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it), match) } else emptyList())

    /**
     * Buttons and CheckBoxes are also TextViews, but only EditText fields pass this filter.
     */
    private fun edits(root: View) = all(root) { it is EditText }.map { it as EditText }

    /**
     * single() throws unless the open dialog holds exactly one text field, so the test fails
     * loudly if the dialog layout changes.
     */
    private fun input() = edits(dialog().window!!.decorView).single()

    /**
     * The idle() call lets posted work finish, so the dialog or toast that the long press opens
     * can be read right away.
     */
    private fun longPress(view: View) {
        view.performLongClick()
        idle()
    }

    /**
     * Reads .result straight away, without waiting on the returned task.
     */
    private fun doc(collection: String, id: String) = CompanyData.collection(db, collection).document(id).get().result

    /**
     * A getter, so the shadow is looked up again on each access rather than cached.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Each notification becomes "title: text", which lets the tests compare them as plain strings.
     */
    private fun shown(): List<String> = notifications.allNotifications.map {
        "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
    }

    // TaskDetailActivity

    @Test
    fun taskDetailStatusWaitingChecklistCommentAndHistory() {
        firm()
        val id = task("text" to "Zapojit rozvaděč",
            "checklist" to listOf(mapOf("text" to "Kabel", "done" to true), mapOf("text" to "Zásuvka", "done" to false)))
        // The screen opens on a task whose checklist has one ticked item and one open item.
        val activity = detail(id)

        // Starting work has to write the status and the starting user, and the status label has to
        // follow.
        click(activity.findViewById(R.id.btnStartWork))
        assertEquals("in_progress", taskDoc(id)["workStatus"])
        assertEquals("jana", taskDoc(id)["startedBy"])
        assertEquals("Stav: Rozpracováno", box(activity, R.id.tvWorkStatus))

        click(activity.findViewById(R.id.btnWaiting))
        // Option 1 of the waiting dialog maps to the waiting-for-service status.
        choose(dialog(), 1)
        assertEquals("waiting_service", taskDoc(id)["workStatus"])
        assertEquals("Stav: Čeká na servis", box(activity, R.id.tvWorkStatus))

        click(activity.findViewById(R.id.btnWaiting))
        // Option 3 opens a second dialog asking for free text, which becomes part of both the
        // stored status label and the shown one.
        choose(dialog(), 3)
        input().setText("dodavatele oken")
        press(dialog())
        assertEquals("waiting_other", taskDoc(id)["workStatus"])
        assertEquals("Stav: Čeká: dodavatele oken", box(activity, R.id.tvWorkStatus))

        // Index 1 is the second checklist item, the one that is not yet done.
        val boxes = all(activity.findViewById(R.id.checklistBox)) { it is CheckBox }
        click(boxes[1])
        // The whole checklist is written back with both entries, so ticking one item must not drop
        // or reorder the other.
        assertEquals(
            listOf(mapOf("text" to "Kabel", "done" to true), mapOf("text" to "Zásuvka", "done" to true)),
            taskDoc(id)["checklist"]
        )

        activity.findViewById<EditText>(R.id.etComment).setText("Chybí jistič")
        click(activity.findViewById(R.id.btnSendComment))
        val comments = box(activity, R.id.commentsBox)
        // A comment renders as a header line with the author and a separator, then the text on its
        // own line.
        assertTrue(comments, comments.startsWith("jana · ") && comments.endsWith("\nChybí jistič"))

        val history = box(activity, R.id.historyBox)
        // Each action must leave a history entry whose line is followed by the author line, so the
        // check includes the newline and the author prefix.
        for (event in listOf("▶ Práce zahájena", "⏸ Čeká na servis", "⏸ Čeká: dodavatele oken", "☑ Hotovo: Zásuvka", "💬 Přidán komentář"))
            assertTrue(history, history.contains("$event\njana · "))
    }

    /** Taps [button], puts a small photo where the camera was told to write, returns its request code. */
    private fun shoot(activity: Activity, button: Int): Int {
        // Tapping the photo button must start the camera for a result, which the shadow records as
        // the next started activity.
        click(activity.findViewById(button))
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        @Suppress("DEPRECATION")
        val uri = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output must be a content URI under the app's file provider authority rather than a
        // raw file path.
        assertEquals("content", uri.scheme)
        assertEquals("com.example.workdiary.files", uri.authority)
        // The photo is written to the cache directory under the URI's last path segment, so the
        // test relies on the provider mapping that name there.
        assertTrue(ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", File(activity.cacheDir, uri.lastPathSegment!!)))
        // The caller passes this code back through callOnActivityResult to simulate the camera
        // returning.
        return camera.requestCode
    }

    /**
     * Photo handling finishes in the background, so this polls up to 100 times with 50 ms sleeps,
     * about five seconds.
     */
    private fun waitForPhoto(activity: Activity, id: Int) {
        repeat(100) {
            idle()
            // Stops once the attachment box shows the "added by" line; on timeout it simply
            // returns and the next assertion reports the failure.
            if (box(activity, id).contains("Přidal:")) return
            Thread.sleep(50)
        }
    }

    @Test
    fun photoBeforeWorkGoesThroughCameraAndShows() {
        firm()
        val id = task()
        // Built through the controller rather than detail() so the same screen can be recreated
        // later in the test.
        val screen = Robolectric.buildActivity(TaskDetailActivity::class.java, Intent(app, TaskDetailActivity::class.java).putExtra("taskId", id)).setup()
        idle()
        val activity = screen.get()
        assertEquals("Zatím bez fotky před prací.", box(activity, R.id.beforeAttachmentsBox))

        // RESULT_OK with an empty Intent is enough, because the photo was already written to the
        // output URI.
        shadowOf(activity).callOnActivityResult(shoot(activity, R.id.btnPhotoBefore), Activity.RESULT_OK, Intent())
        waitForPhoto(activity, R.id.beforeAttachmentsBox)
        assertEquals("Přidal: jana", box(activity, R.id.beforeAttachmentsBox))
        // A before-work photo must not show up in the after-work box.
        assertEquals("Zatím bez fotky po práci.", box(activity, R.id.afterAttachmentsBox))
        assertTrue(box(activity, R.id.historyBox).contains("📷 Přidána fotka před prací"))

        // The screen is recreated (a rotation) while the camera takes the photo after work.
        val request = shoot(activity, R.id.btnPhotoAfter)
        // The result arrives at the new activity instance, so the pending photo request must
        // survive recreation.
        screen.recreate()
        shadowOf(screen.get()).callOnActivityResult(request, Activity.RESULT_OK, Intent())
        waitForPhoto(screen.get(), R.id.afterAttachmentsBox)
        assertEquals("Přidal: jana", box(screen.get(), R.id.afterAttachmentsBox))
    }

    @Test
    fun mapButtonOnlyWithBothCoordinates() {
        firm()
        // A longitude of exactly 0.0 counts as missing, so the map button stays hidden.
        val id = task("latitude" to 50.08, "longitude" to 0.0)
        val activity = detail(id)
        val map = activity.findViewById<View>(R.id.btnMap)
        assertEquals(View.GONE, map.visibility)

        // Changing the stored document must update the open screen, which means the screen listens
        // for changes instead of loading once.
        CompanyData.collection(db, "tasks").document(id).update("longitude", 14.42)
        idle()
        assertEquals(View.VISIBLE, map.visibility)
        click(map)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The intent must be a geo URI with latitude first, then longitude.
        assertTrue(intent.dataString!!.startsWith("geo:50.08,14.42"))
    }

    // MemosActivity

    private fun memoList(activity: Activity): RecyclerView =
        find(activity.window.decorView) { it is RecyclerView } as RecyclerView

    private fun memoTexts(activity: Activity): List<String> {
        val list = memoList(activity)
        // Each row is bound through TestSupport.row and flattened to its texts, one entry per
        // adapter item.
        return (0 until list.adapter!!.itemCount).map { texts(TestSupport.row(list, it)) }
    }

    @Test
    fun memosWithAndWithoutDueDateRefusalAndDelete() {
        firm()
        val activity = launch(MemosActivity::class.java)
        val root = activity.window.decorView
        val save = button(root, "Uložit poznámku")

        // Saving with an empty text is refused with a toast and stores nothing, as the memo map
        // below shows.
        click(save)
        assertEquals("Napiš nejdřív text poznámky!", toast())

        edits(root).single().setText("Zavolat betonárce")
        click(save)
        assertEquals("Poznámka uložena", toast())

        click(button(root, "Přidat termín"))
        val picker = dialog() as DatePickerDialog
        // DatePicker months are zero-based, so month 4 is shown as the fifth month in the button
        // label.
        picker.updateDate(2030, 4, 15)
        press(picker)
        assertEquals("Termín do: 15.5.2030 📅", button(root, "Termín do").text)
        edits(root).single().setText("Objednat lešení")
        click(save)
        // A successful save clears the input field.
        assertEquals("", edits(root).single().text.toString())
        // Finding the button by its default label shows that saving also resets the chosen due
        // date.
        button(root, "Přidat termín (nepovinné)")

        // A memo saved without a due date is stored with an empty dueDate string.
        val memos = CompanyData.collection(db, "memos").get().result.documents.associate { it.getString("text") to it.getString("dueDate") }
        assertEquals(mapOf("Zavolat betonárce" to "", "Objednat lešení" to "15.5.2030"), memos)
        assertEquals(listOf("📞 Zavolat betonárce", "📞 Objednat lešení\n⏳ Termín do: 15.5.2030"), memoTexts(activity))

        // Tapping a row asks for confirmation, and only the confirm button deletes it.
        memoList(activity).getChildAt(0).performClick()
        idle()
        assertTrue(dialogText().contains("Chceš tuto poznámku trvale smazat?"))
        press(dialog())
        assertEquals("Vymazáno", toast())
        assertEquals(listOf("📞 Objednat lešení\n⏳ Termín do: 15.5.2030"), memoTexts(activity))
    }

    @Test
    fun memoAddedLaterRaisesNotification() {
        firm()
        // This memo exists before the screen starts, so it must not raise a notification.
        CompanyData.collection(db, "memos").add(mapOf("text" to "Stará", "dueDate" to "", "timestamp" to 1L))
        launch(MemosActivity::class.java)
        assertEquals(emptyList<String>(), shown())

        // Only a memo added while the screen is listening triggers a notification, with its due
        // date in the text.
        CompanyData.collection(db, "memos").add(mapOf("text" to "Volal pan Dvořák", "dueDate" to "3.6.2030", "timestamp" to 2L))
        idle()
        assertTrue(shown().toString(), shown().contains("Nová rychlá poznámka! 📞: Volal pan Dvořák (Termín do: 3.6.2030)"))
        assertTrue(notifications.getNotification(NotificationGroups.SUMMARY_ID) != null)
    }

    // ShoppingActivity

    /** The shopping rows, top to bottom, as (text, ticked). */
    private fun rows(activity: Activity): List<Pair<String, Boolean>> =
        all(activity.window.decorView) { it is CheckBox }.map {
            // Each shopping row is a LinearLayout with the CheckBox first and the text view
            // second, so child 1 holds the item name.
            val row = it.parent as LinearLayout
            texts(row.getChildAt(1)) to (it as CheckBox).isChecked
        }

    /**
     * first throws if no row has exactly this text, which keeps a renamed or missing item from
     * passing unnoticed.
     */
    private fun row(activity: Activity, text: String): LinearLayout =
        all(activity.window.decorView) { it is CheckBox }.map { it.parent as LinearLayout }
            .first { texts(it.getChildAt(1)) == text }

    @Test
    fun shoppingAddTickEditDeleteAndClearBought() {
        firm()
        val activity = launch(ShoppingActivity::class.java)
        val root = activity.window.decorView
        // With nothing ticked, clearing bought items only shows a toast and opens no dialog.
        click(button(root, "🗑 Vymazat koupené"))
        assertEquals("Žádné koupené položky", toast())

        for (item in listOf("Cement", "Hřebíky", "Silikon")) {
            click(button(root, "＋ Přidat položku"))
            input().setText(item)
            press(dialog())
            // Keeps consecutive items at least a couple of milliseconds apart, and the next
            // assertion expects them in insertion order.
            Thread.sleep(2)
        }
        assertEquals(listOf("Cement" to false, "Hřebíky" to false, "Silikon" to false), rows(activity))

        // Ticking an item moves it below the unticked ones.
        click(row(activity, "Cement").getChildAt(0))
        assertEquals(listOf("Hřebíky" to false, "Silikon" to false, "Cement" to true), rows(activity))

        // A long press opens an edit dialog; its positive button renames the item.
        longPress(row(activity, "Hřebíky"))
        input().setText("Hřebíky 80 mm")
        press(dialog())
        longPress(row(activity, "Silikon"))
        // The neutral button in the same dialog deletes the item.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL)
        assertEquals(listOf("Hřebíky 80 mm" to false, "Cement" to true), rows(activity))

        click(button(root, "🗑 Vymazat koupené"))
        // The confirmation counts the ticked items, one here.
        assertTrue(dialogText().contains("Smažu 1 označených položek."))
        press(dialog())
        assertEquals(listOf("Hřebíky 80 mm" to false), rows(activity))
        assertEquals(1, CompanyData.collection(db, "shopping").get().result.size())
    }

    @Test
    fun stockViewListsOnlyMaterialWithQuantity() {
        firm()
        val shopping = CompanyData.collection(db, "shopping")
        shopping.add(mapOf("name" to "Cement", "quantity" to 5, "minQuantity" to 10, "unit" to "pytlů"))
        shopping.add(mapOf("name" to "Lepidlo", "quantity" to 2.5, "unit" to "kg"))
        // Only records of the simple shopping kind show as rows; the two material records without
        // that kind do not.
        shopping.add(mapOf("kind" to "simpleShopping", "text" to "Káva", "bought" to false, "quantity" to 1, "time" to 1L))
        val activity = launch(ShoppingActivity::class.java)
        assertEquals(listOf("Káva" to false), rows(activity))

        click(button(activity.window.decorView, "📦 Otevřít sklad materiálu"))
        val text = dialogText()
        // The stock dialog lists material with quantity and unit, showing whole quantities in
        // decimal form.
        assertTrue(text, text.contains("📦 Cement  •  5.0 pytlů\n\n📦 Lepidlo  •  2.5 kg"))
        assertFalse(text, text.contains("Káva"))
    }

    // StatsActivity

    /** The chart shown under the given section title. */
    private fun chart(activity: Activity, title: String): String {
        // Finds the first TextView whose text starts with the title and assumes the chart is its
        // next sibling in the same parent.
        val heading = find(activity.window.decorView) { it is TextView && it.text.startsWith(title) }!!
        val parent = heading.parent as ViewGroup
        return shownIn(parent.getChildAt(parent.indexOfChild(heading) + 1))
    }

    @Test
    fun statsCountApprovedDoneTasksAndManagerClearsChart() {
        firm()
        // Only tasks that are done and approved count. Across the two approved tasks, the
        // assigned-worker chart counts one name twice and the other once, and the "Všichni" entry
        // counts for no one.
        val a = task("worker" to "Petr + Karel", "doneBy" to "Karel", "isDone" to true, "taskStatus" to "approved")
        val b = task("worker" to "Všichni + Petr", "doneBy" to "Petr + Karel", "isDone" to true, "taskStatus" to "approved")
        task("worker" to "Eva", "doneBy" to "Eva", "isDone" to true, "taskStatus" to "pending")
        task("worker" to "Eva", "isDone" to false, "taskStatus" to "approved")
        val activity = launch(StatsActivity::class.java)

        // The pending and the unfinished tasks add nothing, so each chart lists just the two
        // names, largest count first.
        assertEquals("Petr (2 úkolů)\nKarel (1 úkolů)", chart(activity, "📋"))
        // This chart counts the doneBy field, split on " + ", where the counts are the reverse of
        // the other chart.
        assertEquals("Karel (2 úkolů)\nPetr (1 úkolů)", chart(activity, "🏆"))

        val clear = button(activity.window.decorView, "🗑️ Vymazat graf")
        // The clear button is visible for the manager role set up by firm() here.
        assertEquals(View.VISIBLE, clear.visibility)
        click(clear)
        press(dialog())
        assertEquals("Graf byl vymazán", toast())
        // Clearing the chart flags the counted tasks instead of deleting them, and both charts
        // then show the empty-data text.
        assertEquals(true, taskDoc(a)["excludeFromStats"])
        assertEquals(true, taskDoc(b)["excludeFromStats"])
        assertEquals("Zatím nejsou k dispozici žádná data", chart(activity, "📋"))
        assertEquals("Zatím nejsou k dispozici žádná data", chart(activity, "🏆"))
    }

    // SuggestionsActivity

    @Test
    fun workerSendsSuggestionButCannotManageIt() {
        // A worker role can send suggestions but not manage them.
        firm(role = "worker", name = "Petr Svoboda")
        val activity = launch(SuggestionsActivity::class.java)
        val root = activity.window.decorView
        click(button(root, "＋ Poslat návrh"))
        // The send dialog must hold exactly two text fields, title then body; destructuring fails
        // if there are fewer.
        val (title, body) = edits(dialog().window!!.decorView)
        title.setText("Nové lešení")
        body.setText("Staré je rezavé")
        press(dialog())
        assertEquals("Návrh odeslán", toast())

        val item = button(root, "💡 Nové lešení")
        // The item text shows the title, body, author and the status of a new suggestion.
        assertEquals("💡 Nové lešení\nStaré je rezavé\n👤 petr • nový", item.text.toString())
        // A long press by a worker only shows a refusal toast and leaves the stored status
        // unchanged.
        longPress(item)
        assertEquals("Spravovat návrhy může vedoucí", toast())
        assertEquals("nový", CompanyData.collection(db, "suggestions").get().result.documents.single().getString("status"))
    }

    @Test
    fun managerAcceptsRejectsAndTurnsSuggestionIntoTask() {
        firm()
        val suggestions = CompanyData.collection(db, "suggestions")
        val titles = listOf("Nové lešení", "Delší pauza", "Opravit bránu")
        // The time field grows with the index, which sets the order of the three suggestions.
        val ids = titles.mapIndexed { i, title ->
            suggestions.add(mapOf("title" to title, "text" to "Popis $i", "author" to "petr", "status" to "nový", "time" to i.toLong())).result.id
        }
        val activity = launch(SuggestionsActivity::class.java)
        val root = activity.window.decorView

        // Each suggestion gets the action at its own index: 0 accepts, 1 rejects, 2 turns it into
        // a task.
        titles.forEachIndexed { choice, title ->
            longPress(button(root, "💡 $title"))
            choose(dialog(), choice)
        }
        assertEquals(listOf("přijatý", "zamítnutý", "převeden na úkol"), ids.map { doc("suggestions", it).getString("status") })
        assertTrue(screen(activity).contains("👤 petr • převeden na úkol"))
        // Turning a suggestion into a task creates exactly one task, with the title as text and
        // the description as note.
        val task = CompanyData.collection(db, "tasks").get().result.documents.single()
        assertEquals("Opravit bránu", task.getString("text"))
        assertEquals("Popis 2", task.getString("note"))
        assertEquals(false, task.getBoolean("isDone"))
    }

    // QuickApprovalActivity

    private fun taskRow(activity: Activity, title: String): View =
        find(activity.window.decorView) {
            // A task row is a LinearLayout whose first child is a TextView starting with the
            // wrench mark and the title.
            it is LinearLayout && it.childCount > 0 && (it.getChildAt(0) as? TextView)?.text?.startsWith("🛠️ $title") == true
        }!!

    @Test
    fun quickApprovalApprovesAndReturnsWithReason() {
        firm()
        // A done task waiting as pending is listed.
        val fence = task("text" to "Plot", "isDone" to true, "taskStatus" to "pending", "doneBy" to "Petr")
        // A done task with no taskStatus at all is listed too.
        val roof = task("text" to "Střecha", "isDone" to true, "doneBy" to "Karel")
        task("text" to "Garáž", "isDone" to true, "taskStatus" to "approved")
        task("text" to "Sklep", "isDone" to true, "deleted" to true)
        val activity = launch(QuickApprovalActivity::class.java)
        // Approved and deleted tasks must not appear on the approval screen.
        assertFalse(screen(activity).let { it.contains("Garáž") || it.contains("Sklep") })

        // The row title includes the "finished by" line when doneBy is set, so the lookup text
        // spans two lines.
        click(button(taskRow(activity, "Plot\n👤 Dokončil: Petr"), "✅ Schválit"))
        assertEquals("approved", taskDoc(fence)["taskStatus"])
        assertEquals("Schváleno", taskDoc(fence)["workStatusLabel"])
        assertFalse(screen(activity).contains("Plot"))

        // Returning a task asks for a reason in a text dialog.
        click(button(taskRow(activity, "Střecha"), "↩ Vrátit"))
        input().setText("Chybí okapy")
        press(dialog())
        val returned = taskDoc(roof)
        assertEquals(false, returned["isDone"])
        assertEquals("new", returned["workStatus"])
        // A returned task is reopened as new and not done, and the reason is stored with a prefix
        // in reasonForMove.
        assertEquals("VRÁCENO: Chybí okapy", returned["reasonForMove"])
        // With both tasks handled, the screen shows its empty-state text.
        assertTrue(screen(activity).contains("🎉 Nic nečeká na schválení"))
        val events = CompanyData.collection(db, "tasks").document(roof).collection("events").get().result.documents
        // Returning adds exactly one event under the task, while approval added none here.
        assertEquals("↩ Vedoucí vrátil úkol: Chybí okapy", events.single().getString("message"))
    }

    // AdminActivity and TrashActivity

    private fun user(id: String) = db.collection("users").document(id).get().result

    @Test
    fun adminApprovesRejectsRenamesPromotesAndDeactivates() {
        firm()
        val users = db.collection("users")
        users.document("karel").set(mapOf("email" to "karel@firma.cz", "displayName" to "Karel Novák", "role" to "worker",
            "active" to false, "pendingApproval" to true, "companyId" to "firm1"))
        users.document("eva").set(mapOf("email" to "eva@firma.cz", "displayName" to "Eva Malá", "role" to "worker",
            "active" to false, "pendingApproval" to true, "companyId" to "firm1"))
        users.document("petr").set(mapOf("email" to "petr@firma.cz", "role" to "worker", "active" to true, "companyId" to "firm1"))
        // This user belongs to another company and must not be listed.
        users.document("cizi").set(mapOf("email" to "cizi@jinde.cz", "role" to "worker", "companyId" to "firm2"))
        val activity = launch(AdminActivity::class.java)
        val root = activity.window.decorView
        assertFalse(screen(activity).contains("cizi@jinde.cz"))

        // Users are found by their button text: the display name, or the email line when no
        // display name is set.
        click(button(root, "Karel Novák"))
        press(dialog())
        assertEquals("Pracovník schválen", toast())
        // Approval clears pendingApproval, sets active and adds a worker directory entry with the
        // name and active flag.
        assertEquals(listOf(false, true), listOf(user("karel").getBoolean("pendingApproval"), user("karel").getBoolean("active")))
        assertEquals(mapOf("name" to "Karel Novák", "active" to true), doc("workerDirectory", "karel").data)

        click(button(root, "Eva Malá"))
        // The negative button rejects: both flags end false, rejected is set and no directory
        // entry is made.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf(false, false, true), listOf("pendingApproval", "active", "rejected").map { user("eva").getBoolean(it) })
        assertFalse(doc("workerDirectory", "eva").exists())

        // Option 0 renames; the new name goes to both the user record and the directory entry.
        click(button(root, "petr@firma.cz"))
        choose(dialog(), 0)
        input().setText("Petr Svoboda")
        press(dialog())
        assertEquals("Petr Svoboda", user("petr").getString("displayName"))
        assertEquals("Petr Svoboda", doc("workerDirectory", "petr").getString("name"))

        // Option 1 promotes to manager, and the button text then ends with the manager role and
        // active state.
        click(button(root, "Petr Svoboda"))
        choose(dialog(), 1)
        assertEquals("manager", user("petr").getString("role"))
        assertTrue(button(root, "Petr Svoboda").text.endsWith("Vedoucí • aktivní"))

        // Option 2 deactivates, and the directory entry mirrors the inactive state.
        click(button(root, "Petr Svoboda"))
        choose(dialog(), 2)
        assertEquals(false, user("petr").getBoolean("active"))
        assertEquals(mapOf("name" to "Petr Svoboda", "active" to false), doc("workerDirectory", "petr").data)
    }

    @Test
    fun adminSendsWorkerAway() {
        // Only the role changes, so the admin screen must refuse a worker.
        firm(role = "worker")
        val activity = launch(AdminActivity::class.java)
        assertEquals("Pouze pro vedoucího", toast())
        // The screen finishes itself after the toast.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun trashRestoresAndDeletesForGood() {
        firm()
        val fence = task("text" to "Plot", "deleted" to true)
        val roof = task("text" to "Střecha", "deleted" to true)
        val activity = launch(TrashActivity::class.java)
        val root = activity.window.decorView

        click(button(root, "Plot"))
        // Option 0 restores by setting deleted back to false.
        choose(dialog(), 0)
        assertEquals(false, taskDoc(fence)["deleted"])
        click(button(root, "Střecha"))
        // Option 1 removes the document entirely.
        choose(dialog(), 1)
        assertFalse(doc("tasks", roof).exists())
        // After both actions neither task appears on the trash screen.
        assertNull(find(root) { it is TextView && (it.text.contains("Plot") || it.text.contains("Střecha")) })
    }

    // Every screen that lists live data

    /** The texts shown and the length of every list. */
    private fun state(activity: Activity) =
        screen(activity) + all(activity.window.decorView) { it is RecyclerView }.map { (it as RecyclerView).adapter?.itemCount }

    /**
     * Checks that each listed screen stops reacting to data changes once destroyed and raises no
     * notifications afterwards.
     */
    @Test
    fun closedScreensStopListening() {
        firm()
        val id = task("text" to "Hotovo", "isDone" to true, "taskStatus" to "pending")
        // Every screen gets the same taskId extra, so the detail screen has a task to open.
        val screens = listOf(
            MainActivity::class.java, AdminActivity::class.java, MemosActivity::class.java, QuickApprovalActivity::class.java,
            ShoppingActivity::class.java, StatsActivity::class.java, SuggestionsActivity::class.java, TrashActivity::class.java,
            HistoryActivity::class.java, LeavesActivity::class.java, TaskDetailActivity::class.java
        )
        for ((n, type) in screens.withIndex()) {
            // Each screen is built fresh, snapshotted once loaded, then taken through pause, stop
            // and destroy.
            val screen = Robolectric.buildActivity(type, Intent(app, type).putExtra("taskId", id)).setup()
            idle()
            val before = state(screen.get())
            screen.pause().stop().destroy()
            // One change for each list that some screen shows.
            task("text" to "Nový $n")
            // The task variants and records below together touch every list some screen shows:
            // new, pending, approved, deleted, users, memos, shopping, suggestions, leaves and
            // comments.
            task("text" to "Hotový $n", "isDone" to true, "taskStatus" to "pending")
            task("text" to "Schválený $n", "isDone" to true, "taskStatus" to "approved", "doneBy" to "Karel $n")
            task("text" to "Smazaný $n", "deleted" to true)
            // Each user id carries the loop index so every pass writes a new record rather than
            // overwriting one.
            db.collection("users").document("user$n").set(mapOf("companyId" to "firm1", "email" to "karel$n@firma.cz"))
            CompanyData.collection(db, "memos").add(mapOf("text" to "Poznámka $n", "dueDate" to "", "timestamp" to n))
            CompanyData.collection(db, "shopping").add(mapOf("text" to "Hřebíky $n", "kind" to "simpleShopping", "bought" to false))
            CompanyData.collection(db, "suggestions").add(mapOf("title" to "Návrh $n", "time" to n))
            CompanyData.collection(db, "leaves").add(mapOf("worker" to "Karel $n", "dateFrom" to "1.7.2030 v 00:00", "dateTo" to "2.7.2030 v 23:59"))
            // Comments go under the task the detail screen opened, the one whose changes it would
            // receive.
            CompanyData.collection(db, "tasks").document(id).collection("comments").add(mapOf("text" to "Komentář $n", "timestamp" to n))
            idle()
            // The screen's name is the assertion message, so a failure names the screen still
            // listening.
            assertEquals(type.simpleName, before, state(screen.get()))
        }
        // Memos were added after every screen closed, so any notification means a listener
        // outlived its screen.
        assertEquals(emptyList<String>(), shown())
    }

    // TaskWatcherService

    @Test
    fun watcherNotifiesNewTasksLowStockAndDeadlinesOnce() {
        firm()
        val now = System.currentTimeMillis()
        // MainActivity saves a task without a deadline without dueTimestamp.
        task("text" to "Bez termínu")
        // One hour past due must be reported as overdue.
        task("text" to "Po termínu", "dueTimestamp" to now - 3_600_000L)
        task("text" to "Brzy", "dueTimestamp" to now + 2 * 3_600_000L)
        // Two hours ahead falls within 24 hours and is reported, while a week ahead is not.
        task("text" to "Za týden", "dueTimestamp" to now + 7 * DAY)
        val stock = CompanyData.collection(db, "shopping")
        val cement = stock.add(mapOf("name" to "Cement", "quantity" to 3, "minQuantity" to 5)).result
        // Quantity 3 is below minimum 5 and is flagged; quantity 8 is not.
        stock.add(mapOf("name" to "Písek", "quantity" to 8, "minQuantity" to 5))

        // Creating the service is enough to start watching; no start command is sent.
        Robolectric.buildService(TaskWatcherService::class.java).create()
        idle()
        // Titles starting with the two prefixes are filtered out so only the per-event
        // notifications are compared.
        assertEquals(
            setOf("📦 Dochází materiál: Cement: 3.0 (minimum 5.0)", "⚠️ Úkol po termínu: Po termínu", "⏰ Termín do 24 hodin: Brzy"),
            shown().filter { !it.startsWith("WorkDiary") && !it.startsWith("Deník") }.toSet()
        )
        assertTrue(notifications.getNotification(NotificationGroups.SUMMARY_ID) != null)

        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        // After cancelAll, a task added later raises a new-task notification naming its worker.
        task("text" to "Vyměnit zámek", "worker" to "Karel")
        // Updating the low-stock item must not repeat its warning, so only the new task shows up.
        cement.update("note", "objednáno")
        idle()
        assertEquals(listOf("Nový úkol pro: Karel: Vyměnit zámek"), shown().filter { !it.startsWith("WorkDiary") })
    }

    // MorningAlarmReceiver

    @Test
    @Suppress("DEPRECATION") // ScheduledAlarm has no getter for its PendingIntent
    fun morningAlarmCountsTodaysOpenTasksAndSchedulesNextMorning() {
        // Of the four tasks, two are open today, one is done today and one is for tomorrow, so the
        // expected count is two.
        firm()
        // Task dates use the day.month.year form with a time after " v ", built here from the
        // current clock.
        val today = SimpleDateFormat("d.M.yyyy").format(Date())
        val tomorrow = SimpleDateFormat("d.M.yyyy").format(Date(System.currentTimeMillis() + DAY))
        task("date" to "$today v 08:30")
        task("date" to "$today v 14:00")
        task("date" to "$today v 09:00", "isDone" to true)
        task("date" to "$tomorrow v 08:00")

        // The receiver is called directly with its own intent instead of being fired by an alarm.
        MorningAlarmReceiver().onReceive(app, Intent(app, MorningAlarmReceiver::class.java))
        idle()
        // The reminder is posted under a fixed notification id, alongside the group summary.
        val n = notifications.getNotification(202)!!
        assertEquals("Na dnešek máš naplánováno 2 úkolů. Klikni pro zobrazení.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(notifications.getNotification(NotificationGroups.SUMMARY_ID) != null)

        // Handling the alarm must schedule the next one as a wake-up alarm on wall-clock time.
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType())
        val at = Calendar.getInstance().apply { timeInMillis = alarm.getTriggerAtMs() }
        // Comparing year and day-of-year, not day-of-month, still works across month and year
        // ends.
        val expected = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        // The next trigger is tomorrow at exactly 08:00:00 local time.
        assertEquals(
            listOf(expected.get(Calendar.YEAR), expected.get(Calendar.DAY_OF_YEAR), 8, 0, 0),
            listOf(at.get(Calendar.YEAR), at.get(Calendar.DAY_OF_YEAR), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND))
        )
        // The alarm's pending intent must target this receiver again, so the reminder repeats each
        // morning.
        assertEquals(MorningAlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }
}
