/*
 * Runs the firm's main task board. Two snapshot listeners keep the open tasks and the active
 * worker names current. Every task change rebuilds allTasks, filters it into shownTasks for the
 * chosen worker and refreshes today's summary. A new task goes through a dialog whose date, time,
 * location and worker picks are kept in fields; addTask reads the leaves, then saveNewTaskNow and
 * saveTaskWithCreatorSave write the task under the creator's name. Start-up also loads a forecast
 * on a background thread, starts TaskWatcherService and schedules the morning alarm unless one is
 * pending.
 */
package com.example.workdiary

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

import org.json.JSONObject

import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** One day of the weather forecast; the first one is today. */
data class WeatherDay(val badForOutdoor: Boolean)

/**
 * The board screen. Every listener it registers goes into registrations and is removed in
 * onDestroy.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Created on first use from FirestoreProvider. It is public so the top-level
     * saveTaskWithCreatorSave can reach it through the activity.
     */
    val db by lazy(FirestoreProvider)

    /**
     * Every open, not-deleted task in sorted order, rebuilt on each snapshot.
     */
    private val allTasks = mutableListOf<TaskItem>()
    /**
     * The part of allTasks that matches selectedWorker. The TaskAdapter holds this list, so it is
     * refilled in place.
     */
    private val shownTasks = mutableListOf<TaskItem>()
    /**
     * Spinner entries: ALL_WORKERS first, then the directory names. This list backs filterAdapter.
     */
    private val filterNames = mutableListOf(ALL_WORKERS)
    private var selectedWorker = ALL_WORKERS
    /**
     * The signed-in user's directory name. It stays empty until the read in onCreate succeeds.
     */
    private var myName = ""
    /**
     * Initialized at construction, so onDestroy can loop over it even when onCreate finished
     * early.
     */
    private val registrations = mutableListOf<ListenerRegistration>()

    private lateinit var adapter: TaskAdapter
    private lateinit var filterAdapter: ArrayAdapter<String>
    private lateinit var tvEmpty: TextView
    private lateinit var tvDailyInfo: TextView

    /**
     * One entry per forecast day. It stays empty until loadWeather succeeds and is written only on
     * the UI thread.
     */
    var weatherDays: List<WeatherDay> = emptyList()
        private set

    // The new-task dialog and what was picked in it.
    internal var newTaskDialog: AlertDialog? = null
    /**
     * The dialog's root view. It becomes null once the dialog is dismissed, which makes
     * saveNewTaskNow do nothing.
     */
    private var newTaskView: View? = null
    var btnPickDate: MaterialButton? = null
        private set
    private var btnAddTask: MaterialButton? = null
    private var etWorker: EditText? = null
    /**
     * Set together by pickDateTime and reset to empty and 0 each time the dialog opens; 0 means no
     * deadline.
     */
    private var pickedDateText = ""
    private var pickedTime = 0L
    /**
     * 0.0 for both means no location was picked.
     */
    private var pickedLatitude = 0.0
    private var pickedLongitude = 0.0

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity starts.
     */
    private val locationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                // The permission also unlocks the forecast, so a grant reloads it. The location is
                // picked only if the new-task dialog is still open.
                loadWeather()
                if (newTaskDialog != null) pickLocation()
            } else {
                Toast.makeText(this, "Bez oprávnění k poloze nelze GPS použít", Toast.LENGTH_SHORT).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Signed-out users leave before setContentView. The lateinit views then stay unset and
        // nothing else in onCreate runs.
        if (!UserAccess.requireSignedIn(this)) {
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        // The screen has its own toolbar with the menu, so the theme's action bar is hidden.
        supportActionBar?.hide()

        tvEmpty = findViewById(R.id.tvEmpty)
        tvDailyInfo = findViewById(R.id.tvDailyInfo)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.app_name)
        toolbar.menu.add(0, MENU_STATS, 0, "📊 Statistiky")
        toolbar.menu.add(0, MENU_SUGGESTIONS, 1, "💡 Návrhy")
        toolbar.menu.add(0, MENU_APPROVAL, 2, "✅ Rychlé schvalování")
        // Item ids map to screens. Any id other than stats or suggestions opens quick approval.
        toolbar.setOnMenuItemClickListener { item ->
            val screen = when (item.itemId) {
                MENU_STATS -> StatsActivity::class.java
                MENU_SUGGESTIONS -> SuggestionsActivity::class.java
                else -> QuickApprovalActivity::class.java
            }
            startActivity(Intent(this, screen))
            true
        }

        // Done and move open dialogs in MainDialogs, start marks work in progress, and request
        // asks for help or more time. Tapping the row opens the detail, and a long press offers
        // the trash.
        adapter = TaskAdapter(
            shownTasks,
            onDoneClick = { id -> MainDialogs.showWhoDidItDialog(this, id) },
            onMoveClick = { id, ctx -> MainDialogs.showReasonForMoveDialog(this, id, ctx) },
            onStartClick = { id -> startWork(id) },
            onRequestClick = { id, text -> showRequestDialog(id, text) }
        )
        adapter.setOnItemClickListener { item ->
            startActivity(Intent(this, TaskDetailActivity::class.java).putExtra("taskId", item.id))
        }
        adapter.setOnItemLongClickListener { item -> confirmMoveToTrash(this, db, item.id) }
        val rvTasks = findViewById<RecyclerView>(R.id.rvTasks)
        rvTasks.layoutManager = LinearLayoutManager(this)
        rvTasks.adapter = adapter

        filterAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, filterNames)
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val workerFilter = findViewById<Spinner>(R.id.workerFilter)
        workerFilter.adapter = filterAdapter
        // Selecting a name stores it and filters again at once. The stored name survives reloads
        // of filterNames.
        workerFilter.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedWorker = filterNames[position]
                showTasks()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        findViewById<MaterialButton>(R.id.btnNewTask).setOnClickListener { showNewTaskDialog() }
        findViewById<MaterialButton>(R.id.btnWhatNow).setOnClickListener {
            // Reads the open tasks once, at tap time, and hands them to WhatNowResultHandler with
            // myName, which may still be empty right after start.
            CompanyData.collection(db, "tasks").whereEqualTo("isDone", false).get()
                .addOnSuccessListener(WhatNowResultHandler(this, myName))
        }
        findViewById<MaterialButton>(R.id.btnTomorrow).setOnClickListener { showTomorrow() }
        findViewById<MaterialButton>(R.id.btnGoToHistory).setOnClickListener { open(HistoryActivity::class.java) }
        findViewById<MaterialButton>(R.id.btnGoToLeaves).setOnClickListener { open(LeavesActivity::class.java) }
        findViewById<MaterialButton>(R.id.btnGoToMemos).setOnClickListener { open(MemosActivity::class.java) }
        findViewById<MaterialButton>(R.id.btnGoToShopping).setOnClickListener { open(ShoppingActivity::class.java) }
        val btnAdmin = findViewById<MaterialButton>(R.id.btnAdmin)
        btnAdmin.setOnClickListener { open(AdminActivity::class.java) }
        // The admin button's visibility is set once the role answer arrives.
        UserAccess.isManager(this) { manager -> btnAdmin.visibility = if (manager) View.VISIBLE else View.GONE }
        findViewById<MaterialButton>(R.id.btnLogout).setOnClickListener { signOut() }

        val uid = FirebaseAuth.getInstance().currentUser?.uid.orEmpty()
        // Reads the user's own workerDirectory record by uid, the same record CompanySetupActivity
        // writes for a manager.
        CompanyData.collection(db, "workerDirectory").document(uid).get()
            .addOnSuccessListener { myName = it.getString("name")?.trim().orEmpty() }

        // loadWeather returns at once without location permission. The forecast then waits for a
        // grant through the GPS button.
        listenTasks()
        listenWorkers()
        loadWeather()
        ContextCompat.startForegroundService(this, Intent(this, TaskWatcherService::class.java))
        scheduleMorningAlarm()
    }

    override fun onDestroy() {
        registrations.forEach { it.remove() }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // When online with something pending, the pending state is cleared and the user is told
        // the offline changes went out.
        if (isOnlineNowForOffline() && OfflineSync.hasPending(this)) {
            OfflineSync.clear(this)
            Toast.makeText(this, "Offline změny jsou odeslané", Toast.LENGTH_SHORT).show()
        }
    }

    private fun open(screen: Class<*>) {
        startActivity(Intent(this, screen))
    }

    private fun listenTasks() {
        // Only tasks with isDone false; finished tasks are listed by HistoryActivity.
        registrations += CompanyData.collection(db, "tasks")
            .whereEqualTo("isDone", false)
            .addSnapshotListener { snap, _ ->
                if (snap == null) return@addSnapshotListener
                allTasks.clear()
                // Only deleted == true is dropped, so tasks without the field stay. A null
                // snapshot is skipped above, which keeps the last list.
                snap.documents.filter { it.getBoolean("deleted") != true }.mapTo(allTasks, ::toTaskItem)
                // Sorted once here, so showTasks and tasksOnDay keep this order without sorting
                // again.
                allTasks.sortWith(ThenByTimestampComparator(DueTimestampComparator()))
                showTasks()
                // showDailyInfo reads allTasks, so today's summary ignores the worker filter.
                showDailyInfo()
            }
    }

    private fun toTaskItem(doc: DocumentSnapshot): TaskItem {
        // The cast only checks that the value is a List. Entries count as done only where done is
        // exactly true: three entries with one done give bundleDone 1 of bundleTotal 3.
        @Suppress("UNCHECKED_CAST")
        val checklist = doc.get("checklist") as? List<Map<String, Any?>> ?: emptyList()
        // Missing fields get placeholders or 0, and "new" for workStatus, so a half-filled
        // document still renders.
        return TaskItem(
            id = doc.id,
            text = doc.getString("text") ?: "Úkol",
            worker = doc.getString("worker") ?: "Neuvedeno",
            date = doc.getString("date") ?: "Bez termínu",
            timestamp = doc.getLong("timestamp") ?: 0L,
            note = doc.getString("note").orEmpty(),
            reasonForMove = doc.getString("reasonForMove").orEmpty(),
            latitude = doc.getDouble("latitude") ?: 0.0,
            longitude = doc.getDouble("longitude") ?: 0.0,
            priority = doc.getString("priority") ?: "Normální",
            dueTimestamp = doc.getLong("dueTimestamp") ?: 0L,
            createdByName = doc.getString("createdByName") ?: "Neuvedeno",
            helpRequested = doc.getBoolean("helpRequested") == true,
            cannotFinishRequested = doc.getBoolean("cannotFinishRequested") == true,
            workBundle = doc.getBoolean("workBundle") == true,
            bundleTotal = checklist.size,
            bundleDone = checklist.count { it["done"] == true },
            workStatus = doc.getString("workStatus") ?: "new"
        )
    }

    private fun showTasks() {
        shownTasks.clear()
        // A task for several people stores "X + Y". Each part is trimmed and compared without
        // case, so selecting "y" shows it. A task saved with the default Všichni shows only under
        // the all-workers choice.
        allTasks.filterTo(shownTasks) { task ->
            selectedWorker == ALL_WORKERS ||
                task.worker.split(" + ").any { it.trim().equals(selectedWorker, ignoreCase = true) }
        }
        adapter.notifyDataSetChanged()
        tvEmpty.visibility = if (shownTasks.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun listenWorkers() {
        registrations += CompanyData.collection(db, "workerDirectory")
            .whereEqualTo("active", true)
            .addSnapshotListener { snap, _ ->
                if (snap == null) return@addSnapshotListener
                // Blank and duplicate names are dropped. The list is rebuilt with ALL_WORKERS in
                // front each time.
                val names = snap.documents.mapNotNull { it.getString("name")?.trim() }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .sortedWith(WorkerFilterNameComparator())
                filterNames.clear()
                filterNames.add(ALL_WORKERS)
                filterNames.addAll(names)
                filterAdapter.notifyDataSetChanged()
            }
    }

    /**
     * The exact dueTimestamp wins. Otherwise the date text is parsed, and "Bez termínu" parses to
     * 0, so such a task falls on no day.
     */
    private fun dueTime(task: TaskItem): Long =
        if (task.dueTimestamp > 0L) task.dueTimestamp else getCalendarTime(task.date)

    /** The open tasks due on the day that is [daysFromToday] days from today. */
    private fun tasksOnDay(daysFromToday: Int): List<TaskItem> {
        // The day is formatted as d.M.yyyy and parsed back to get its midnight. The window runs
        // from that midnight up to, but not including, midnight + DAY_MILLIS. So a task due today
        // at 14:30 is in tasksOnDay(0), while one due tomorrow at 00:00 is only in tasksOnDay(1).
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, daysFromToday) }
        val text = SimpleDateFormat("d.M.yyyy", Locale.getDefault()).format(day.time)
        val start = getCalendarTime(text)
        return allTasks.filter { dueTime(it) >= start && dueTime(it) < start + DAY_MILLIS }
    }

    private fun showDailyInfo() {
        val today = tasksOnDay(0)
        // Names are split on " + " across today's tasks and deduplicated. Tasks "X + Y" and "Y"
        // give a count of 2 and the names X and Y.
        val names = today.flatMap { it.worker.split(" + ") }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .sortedWith(DailyInfoNameComparator())
        tvDailyInfo.text = if (today.isEmpty()) {
            "📅 Na dnešek nejsou naplánované žádné úkoly"
        } else {
            "📅 Dnes: ${today.size} úkolů • 👷 ${names.joinToString(", ")}"
        }
    }

    private fun showTomorrow() {
        // Each task becomes one line through TomorrowPrepLineFormatter.
        val tomorrow = tasksOnDay(1)
        MaterialAlertDialogBuilder(this)
            .setTitle("📋 Příprava na zítřek")
            .setMessage(
                if (tomorrow.isEmpty()) "Na zítřek nejsou naplánované žádné úkoly."
                else tomorrow.joinToString("\n", transform = TomorrowPrepLineFormatter)
            )
            .setPositiveButton("Rozumím", null)
            .show()
    }

    /**
     * The update is not awaited, so OfflineSync is told and the history entry is logged right
     * away, online or not.
     */
    private fun startWork(id: String) {
        CompanyData.collection(db, "tasks").document(id)
            .update("workStatus", "in_progress", "workStatusLabel", "Rozpracováno")
        OfflineSync.markQueued(this)
        TaskHistory.log(id, "status", "▶ Práce zahájena")
    }

    private fun showRequestDialog(id: String, text: String) {
        MaterialAlertDialogBuilder(this)
            .setTitle(text)
            .setItems(arrayOf("🤝 Potřebuji pomoc", "⏳ Nestíhám")) { _, which ->
                val field = if (which == 0) "helpRequested" else "cannotFinishRequested"
                CompanyData.collection(db, "tasks").document(id).update(field, true)
                OfflineSync.markQueued(this)
                TaskHistory.log(id, "request", if (which == 0) "🤝 Pracovník potřebuje pomoc" else "⏳ Pracovník nestíhá")
            }
            .setNegativeButton("Zrušit", null)
            .show()
    }

    private fun showNewTaskDialog() {
        // Each opening inflates a new view. Picks from an earlier dialog are cleared so they
        // cannot leak into this task.
        val view = layoutInflater.inflate(R.layout.dialog_new_task, null)
        newTaskView = view
        pickedDateText = ""
        pickedTime = 0L
        pickedLatitude = 0.0
        pickedLongitude = 0.0

        view.findViewById<Spinner>(R.id.spPriority).adapter =
            ArrayAdapter.createFromResource(this, R.array.task_priorities, android.R.layout.simple_spinner_dropdown_item)
        view.findViewById<Spinner>(R.id.spRepeat).adapter =
            ArrayAdapter.createFromResource(this, R.array.task_repeats, android.R.layout.simple_spinner_dropdown_item)
        etWorker = view.findViewById<EditText>(R.id.etWorker).apply { setOnClickListener { showWorkerMultiSelect() } }
        btnPickDate = view.findViewById<MaterialButton>(R.id.btnPickDate).apply { setOnClickListener { pickDateTime() } }
        view.findViewById<MaterialButton>(R.id.btnPickGPS).setOnClickListener {
            // With permission the location is taken at once. Otherwise the launcher asks, and its
            // callback picks the location if the dialog is still open.
            if (hasLocationPermission()) pickLocation()
            else locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        btnAddTask = view.findViewById<MaterialButton>(R.id.btnAddTask).apply {
            setOnClickListener { addTask(view) }
        }

        // Dismissing clears both references, which the permission callback and saveNewTaskNow
        // check.
        newTaskDialog = MaterialAlertDialogBuilder(this)
            .setTitle("Nový úkol")
            .setView(view)
            .setOnDismissListener { newTaskDialog = null; newTaskView = null }
            .show()
    }

    private fun addTask(view: View) {
        val text = view.findViewById<EditText>(R.id.etTask).text.toString().trim()
        if (text.isBlank()) {
            Toast.makeText(this, "Napiš, co je potřeba udělat", Toast.LENGTH_SHORT).show()
            return
        }
        // An empty worker field defaults to Všichni.
        val worker = etWorker?.text.toString().trim().ifBlank { "Všichni" }
        val note = view.findViewById<EditText>(R.id.etNote).text.toString().trim()
        // One checklist item per non-blank line, each starting as not done. For example, "a\n\n b"
        // gives items a and b.
        val checklist = view.findViewById<EditText>(R.id.etChecklist).text.lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .map { mapOf<String, Any>("text" to it, "done" to false) }

        // Disabled against double taps. resetAddButton re-enables it after the save.
        btnAddTask?.isEnabled = false
        // Leaves are read first and passed, with the task data and pickedTime, to
        // AddTaskSnapshotHandler. If that read fails, the task is saved at once without them.
        CompanyData.collection(db, "leaves").get()
            .addOnSuccessListener(AddTaskSnapshotHandler(worker, this, text, note, checklist, pickedTime))
            .addOnFailureListener { saveNewTaskNow(text, worker, note, checklist, pickedTime) }
    }

    fun resetAddButton() {
        btnAddTask?.isEnabled = true
    }

    fun saveNewTaskNow(
        text: String,
        worker: String,
        note: String,
        checklist: List<Map<String, Any>>,
        targetTaskTime: Long
    ) {
        // Once the dialog is dismissed there is no view to read spinners and checkboxes from, so
        // nothing is saved.
        val view = newTaskView ?: return
        val user = FirebaseAuth.getInstance().currentUser ?: return
        // pickedDateText is stored only when a time was picked; otherwise the date is Bez termínu.
        // The coordinates come from the fields set in the dialog.
        val taskMap = hashMapOf<String, Any>(
            "text" to text,
            "worker" to worker,
            "note" to note,
            "checklist" to checklist,
            "priority" to view.findViewById<Spinner>(R.id.spPriority).selectedItem.toString(),
            "repeatMode" to view.findViewById<Spinner>(R.id.spRepeat).selectedItem.toString(),
            "date" to if (targetTaskTime > 0L) pickedDateText else "Bez termínu",
            "timestamp" to System.currentTimeMillis(),
            "createdAt" to FieldValue.serverTimestamp(),
            "latitude" to pickedLatitude,
            "longitude" to pickedLongitude,
            "outdoorWork" to view.findViewById<CheckBox>(R.id.cbOutdoor).isChecked,
            "requireAfterPhoto" to view.findViewById<CheckBox>(R.id.cbRequireAfterPhoto).isChecked,
            "workBundle" to view.findViewById<CheckBox>(R.id.cbWorkBundle).isChecked,
            "isDone" to false,
            "deleted" to false,
            "taskStatus" to "active",
            "workStatus" to "new",
            "workStatusLabel" to "Nový"
        )
        // The field is left out when there is no deadline. toTaskItem then reads it back as 0, and
        // dueTime falls back to the date text.
        if (targetTaskTime > 0L) taskMap["dueTimestamp"] = targetTaskTime
        // The fallback creator name is the part of the email before '@'. It is Uživatel when there
        // is no email or that part is blank.
        val fallback = user.email?.substringBefore('@')?.takeIf { it.isNotBlank() } ?: "Uživatel"
        // The creator name comes from workerDirectory through SaveTaskWithCreatorCallback. If the
        // read fails, the task is saved under the fallback name.
        CompanyData.collection(db, "workerDirectory").document(user.uid).get()
            .addOnSuccessListener(SaveTaskWithCreatorCallback(fallback, taskMap, this))
            .addOnFailureListener { saveTaskWithCreatorSave(taskMap, this, fallback) }
    }

    private fun pickDateTime() {
        val now = Calendar.getInstance()
        // The date is picked first, then a 24-hour time picker opens inside its callback; both
        // start at now. The picker's month is zero-based, as Calendar.set expects.
        DatePickerDialog(this, { _, year, month, day ->
            TimePickerDialog(this, { _, hour, minute ->
                val picked = Calendar.getInstance().apply {
                    set(year, month, day, hour, minute, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                // Seconds and milliseconds are zeroed, so the deadline is a whole minute. The
                // text, e.g. 5.3.2026 v 14:30, parses back with calendarTime.
                pickedTime = picked.timeInMillis
                pickedDateText = SimpleDateFormat(DATE_TIME_PATTERN, Locale.getDefault()).format(picked.time)
                btnPickDate?.text = "📅 $pickedDateText"
            }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show()
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show()
    }

    fun showWorkerMultiSelect() {
        CompanyData.collection(db, "workerDirectory")
            .whereEqualTo("active", true)
            .get()
            .addOnSuccessListener { snap ->
                val names = snap.documents.mapNotNull { it.getString("name")?.trim() }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .sortedWith(NewTaskDialogNameComparator())
                if (names.isEmpty()) {
                    Toast.makeText(this, "Nejsou uložená jména pracovníků", Toast.LENGTH_SHORT).show()
                    return@addOnSuccessListener
                }
                // Names already in the field come pre-checked. Matching here is exact and
                // case-sensitive.
                val current = etWorker?.text.toString().split(" + ").map { it.trim() }
                val checked = BooleanArray(names.size) { names[it] in current }
                // Confirming rewrites the field from the checked names in list order. Checking
                // none leaves it empty, which addTask turns into Všichni.
                MaterialAlertDialogBuilder(this)
                    .setTitle("Pro koho je úkol?")
                    .setMultiChoiceItems(names.toTypedArray(), checked) { _, which, isChecked -> checked[which] = isChecked }
                    .setPositiveButton("Potvrdit") { _, _ ->
                        etWorker?.setText(names.filterIndexed { i, _ -> checked[i] }.joinToString(" + "))
                    }
                    .setNegativeButton("Zrušit", null)
                    .show()
            }
    }

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    private fun lastKnownLocation(): Location? {
        if (!hasLocationPermission()) return null
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        // Across all enabled providers, the fix with the newest time wins. The result is null when
        // no provider has a fix.
        return lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }

    private fun pickLocation() {
        val location = lastKnownLocation()
        if (location == null) {
            Toast.makeText(this, "Poloha zatím není známá", Toast.LENGTH_SHORT).show()
            return
        }
        pickedLatitude = location.latitude
        pickedLongitude = location.longitude
        // The button shows the picked point with five decimals.
        newTaskView?.findViewById<MaterialButton>(R.id.btnPickGPS)?.text =
            String.format(Locale.getDefault(), "📍 %.5f, %.5f", pickedLatitude, pickedLongitude)
    }

    /**
     * Daily forecast for the last known location from a public service that needs no key (the
     * base URL is the "weatherBaseUrl" setting). Without a location or on a failed call the list
     * stays empty.
     */
    private fun loadWeather() {
        val location = lastKnownLocation() ?: return
        // The weatherBaseUrl setting can replace the base URL.
        val base = getSharedPreferences(SETTINGS, MODE_PRIVATE).getString("weatherBaseUrl", WEATHER_URL)
        // Locale.US keeps a decimal point in the coordinates; a comma-decimal locale would write
        // commas into the query.
        val url = String.format(
            Locale.US,
            "%s/v1/forecast?latitude=%.4f&longitude=%.4f&daily=precipitation_sum,wind_speed_10m_max&timezone=auto",
            base, location.latitude, location.longitude
        )
        // Network calls are not allowed on the main thread. The request therefore runs on a plain
        // thread, and only the result is posted back.
        Thread {
            try {
                val daily = JSONObject(URL(url).readText()).getJSONObject("daily")
                val rain = daily.getJSONArray("precipitation_sum")
                val wind = daily.getJSONArray("wind_speed_10m_max")
                // A day is bad when rain ≥ 5 mm or wind ≥ 40 km/h; for example, 2 mm with 45 km/h
                // is bad. optDouble turns a missing, null or out-of-range value into 0.
                val days = (0 until rain.length()).map { i ->
                    WeatherDay(rain.optDouble(i, 0.0) >= RAIN_LIMIT_MM || wind.optDouble(i, 0.0) >= WIND_LIMIT_KMH)
                }
                // Assigned on the UI thread, so main-thread readers never see a half-built list.
                runOnUiThread { weatherDays = days }
            } catch (_: Exception) {
                // Bez předpovědi se úkoly jen nepenalizují za počasí.
            }
        }.start()
    }

    @Suppress("DEPRECATION")
    fun isOnlineNowForOffline(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // True only with an active, connected network. No network gives false.
        return cm.activeNetworkInfo?.isConnected == true
    }

    fun getCalendarTime(text: String): Long = calendarTime(text)

    private fun scheduleMorningAlarm() {
        val intent = Intent(this, MorningAlarmReceiver::class.java)
        // FLAG_NO_CREATE returns an existing matching PendingIntent instead of making one. An
        // alarm that is already scheduled is therefore left alone.
        val flags = PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        if (PendingIntent.getBroadcast(this, 0, intent, flags) != null) return
        val next = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 8)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // The alarm is set for today at 8:00, or for tomorrow once that moment has passed.
            // Opened at 9:15 it is set for 8:00 the next day; opened at 7:00, for 8:00 today.
            if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_MONTH, 1)
        }
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        alarmManager.set(
            AlarmManager.RTC_WAKEUP,
            next.timeInMillis,
            PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        )
    }

    private fun signOut() {
        // The watcher service is stopped before sign-out. The task stack is then cleared so Back
        // cannot reach the board.
        stopService(Intent(this, TaskWatcherService::class.java))
        FirebaseAuth.getInstance().signOut()
        startActivity(
            Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }

    companion object {
        private const val ALL_WORKERS = "Všichni"
        private const val MENU_STATS = 1
        private const val MENU_SUGGESTIONS = 2
        private const val MENU_APPROVAL = 3
        /**
         * 24 × 60 × 60 × 1000 ms.
         */
        const val DAY_MILLIS = 86_400_000L
        private const val SETTINGS = "workdiary_settings"
        private const val WEATHER_URL = "https://api.open-meteo.com"
        private const val RAIN_LIMIT_MM = 5.0
        private const val WIND_LIMIT_KMH = 40.0
        /**
         * The quoted v is a literal, so the pattern matches text like 5.3.2026 v 14:30.
         */
        const val DATE_TIME_PATTERN = "d.M.yyyy 'v' HH:mm"
    }
}

/**
 * Reads the app's date texts, "5.3.2026 v 14:30" or "5.3.2026" (the start of that day); 0 when the
 * text is neither.
 */
internal fun calendarTime(text: String): Long {
    // The full pattern is tried first because date-only parsing would also accept the start of a
    // text with a time and drop the time. For example, "5.3.2026" fails the first pattern, throws,
    // and then parses as midnight with the second.
    for (pattern in listOf(MainActivity.DATE_TIME_PATTERN, "d.M.yyyy")) {
        try {
            // Non-lenient, so an impossible date like 32.1.2026 fails instead of rolling over into
            // February.
            val format = SimpleDateFormat(pattern, Locale.getDefault()).apply { isLenient = false }
            return format.parse(text.trim())?.time ?: continue
        } catch (_: Exception) {
        }
    }
    return 0L
}

/** Saves the new task with its creator's name, logs it and closes the new-task dialog. */
internal fun saveTaskWithCreatorSave(taskMap: HashMap<String, Any>, activity: MainActivity, creatorName: String) {
    // Added here, once the creator's name is known.
    taskMap["createdByName"] = creatorName
    // document() makes the id on the client, so the history entry can use it before the write
    // lands.
    val taskRef = CompanyData.collection(activity.db, "tasks").document()
    // Not awaited, as everywhere in the app: offline the write waits in the local queue.
    taskRef.set(taskMap).addOnFailureListener { e ->
        Toast.makeText(activity, "Synchronizace úkolu selhala: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
    }
    OfflineSync.markQueued(activity)
    TaskHistory.log(taskRef.id, "created", "🆕 Úkol zadal: $creatorName")
    // The toast adds "offline" when isOnlineNowForOffline is false at this moment.
    Toast.makeText(activity, "Úkol uložen" + if (!activity.isOnlineNowForOffline()) " offline" else "", Toast.LENGTH_SHORT).show()
    activity.resetAddButton()
    // Dismissing triggers the dialog's dismiss listener, which clears newTaskDialog and
    // newTaskView.
    activity.newTaskDialog?.dismiss()
}

/** For a manager, after a confirmation, moves the task to the trash (TrashActivity lists it). */
internal fun confirmMoveToTrash(activity: AppCompatActivity, db: FirebaseFirestore, taskId: String) {
    // Only managers may move a task to the trash; anyone else gets a toast.
    UserAccess.isManager(activity) { manager ->
        if (!manager) {
            Toast.makeText(activity, "Do koše může úkol přesunout jen vedoucí", Toast.LENGTH_SHORT).show()
            return@isManager
        }
        MaterialAlertDialogBuilder(activity)
            .setTitle("Přesunout do koše?")
            .setMessage("Úkol půjde obnovit v koši.")
            .setPositiveButton("Do koše") { _, _ ->
                CompanyData.collection(db, "tasks").document(taskId).update("deleted", true)
                TaskHistory.log(taskId, "deleted", "🗑 Úkol přesunut do koše")
            }
            .setNegativeButton("Zrušit", null)
            .show()
    }
}
