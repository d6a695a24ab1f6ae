/*
 * Shows one task, chosen by the "taskId" intent extra, and lets the user change its work status,
 * tick checklist items, post comments and attach camera photos. onCreate starts four Firestore
 * snapshot listeners for the task document and its comments, attachments and events
 * subcollections; each rebuilds its own section of the screen from the data it receives, and
 * onDestroy removes all four. User actions write to those same documents without waiting for the
 * result, log an entry through TaskHistory and leave the redraw to the listeners. Photos go
 * through a camera temp file, are shrunk and JPEG-compressed on a background thread, and are
 * stored inline as Base64 in an attachment document.
 */
package com.example.workdiary

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.os.BundleCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.DateFormat
import java.util.Date

class TaskDetailActivity : AppCompatActivity() {

    private val db by lazy { FirebaseFirestore.getInstance() }
    /**
     * Set once in onCreate before any listener starts; every Firestore path in this class is built
     * from it.
     */
    private lateinit var taskId: String
    private lateinit var commentsBox: LinearLayout
    private lateinit var beforeBox: LinearLayout
    private lateinit var afterBox: LinearLayout
    private lateinit var legacyBox: LinearLayout
    private lateinit var historyBox: LinearLayout
    private lateinit var checklistBox: LinearLayout
    private lateinit var etComment: EditText
    private lateinit var tvStatus: TextView
    private lateinit var tvLegacyPhotos: TextView
    /**
     * True while renderChecklist rebuilds the checkboxes, so the change listener ignores state set
     * by code and only user taps reach updateChecklistItem.
     */
    private var renderingChecklist = false
    /**
     * Collects the four snapshot listener registrations made in onCreate so onDestroy can detach
     * them all.
     */
    private val registrations = mutableListOf<ListenerRegistration>()

    /**
     * Either "before" or "after". It is read by the camera callback to tag the saved photo, so it
     * is kept across recreation in onSaveInstanceState.
     */
    private var pendingPhotoPhase: String = "before"
    /**
     * Content URI of the temp file the camera writes into, shared between openCamera, the result
     * callback and the saved instance state.
     */
    private var pendingCameraUri: Uri? = null

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires. On success the file is handed to savePhotoToFirestore, which
     * deletes it after reading.
     */
    private val takePhoto: ActivityResultLauncher<Uri> =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
            val uri = pendingCameraUri
            if (ok && uri != null) {
                // pendingCameraUri is cleared only on cancel or failure. After a successful shot
                // it still points at the last temp file, which is deleted once it has been read.
                savePhotoToFirestore(uri, pendingPhotoPhase)
            } else {
                // A cancelled or failed shot leaves an empty temp file in cacheDir, so it is
                // removed through the same content URI.
                uri?.let { contentResolver.delete(it, null, null) }
                pendingCameraUri = null
            }
        }

    /**
     * Records the phase first, so the callback tags the photo correctly even if the activity is
     * recreated while the camera is open. Any failure to create the file, resolve the URI or
     * launch the camera ends in a toast, and nothing is saved.
     */
    private fun openCamera(phase: String) {
        pendingPhotoPhase = phase
        try {
            val file = File.createTempFile("workdiary_photo_", ".jpg", cacheDir)
            // getUriForFile throws IllegalArgumentException when no FileProvider matches this
            // authority and path. That exception ends up in the catch below.
            val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
            pendingCameraUri = uri
            takePhoto.launch(uri)
        } catch (e: Exception) {
            Toast.makeText(this, "Fotoaparát se nepodařilo otevřít: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A rotation or process death while the camera is open must not lose its photo.
        savedInstanceState?.let {
            // Restored before the sign-in and taskId checks. The string default keeps "before"
            // when the key is absent.
            pendingPhotoPhase = it.getString("pendingPhotoPhase", pendingPhotoPhase)
            pendingCameraUri = BundleCompat.getParcelable(it, "pendingCameraUri", Uri::class.java)
        }
        if (!UserAccess.requireSignedIn(this)) { finish(); return }

        // A missing extra becomes an empty string, which the blank check turns into closing the
        // screen.
        taskId = intent.getStringExtra("taskId").orEmpty()
        if (taskId.isBlank()) {
            finish()
            return
        }

        setContentView(R.layout.activity_task_detail)

        commentsBox = findViewById(R.id.commentsBox)
        beforeBox = findViewById(R.id.beforeAttachmentsBox)
        afterBox = findViewById(R.id.afterAttachmentsBox)
        legacyBox = findViewById(R.id.legacyAttachmentsBox)
        historyBox = findViewById(R.id.historyBox)
        checklistBox = findViewById(R.id.checklistBox)
        etComment = findViewById(R.id.etComment)
        tvStatus = findViewById(R.id.tvWorkStatus)
        tvLegacyPhotos = findViewById(R.id.tvLegacyPhotos)

        findViewById<MaterialButton>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<MaterialButton>(R.id.btnPhotoBefore).setOnClickListener { openCamera("before") }
        findViewById<MaterialButton>(R.id.btnPhotoAfter).setOnClickListener { openCamera("after") }
        findViewById<MaterialButton>(R.id.btnSendComment).setOnClickListener { sendComment() }

        findViewById<MaterialButton>(R.id.btnStartWork).setOnClickListener {
            updateWorkStatus("in_progress", "Rozpracováno", "▶ Práce zahájena")
        }
        findViewById<MaterialButton>(R.id.btnWaiting).setOnClickListener { showWaitingDialog() }
        findViewById<MaterialButton>(R.id.btnSetActive).setOnClickListener {
            updateWorkStatus("new", "Nový", "↩ Úkol vrácen do aktivního stavu")
        }

        // Listeners start only after every view field is bound, because their callbacks write into
        // those views.
        listenTask()
        listenComments()
        listenAttachments()
        listenHistory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("pendingPhotoPhase", pendingPhotoPhase)
        // A null URI is stored as null and restores as null, so a recreation with no camera
        // pending leaves nothing to handle.
        outState.putParcelable("pendingCameraUri", pendingCameraUri)
    }

    override fun onDestroy() {
        // Detaching here stops the callbacks from touching views of a destroyed activity.
        registrations.forEach { it.remove() }
        super.onDestroy()
    }

    private fun listenTask() {
        registrations += CompanyData.collection(db, "tasks")
            .document(taskId)
            .addSnapshotListener { doc, e ->
                if (e != null || doc == null || !doc.exists()) return@addSnapshotListener

                findViewById<TextView>(R.id.tvTitle).text = doc.getString("text") ?: "Úkol"
                val worker = doc.getString("worker") ?: "Neuvedeno"
                val createdBy = doc.getString("createdByName") ?: "Neuvedeno"
                // Each missing field falls back to placeholder text, so the info block always has
                // all five parts.
                val date = doc.getString("date") ?: "Bez termínu"
                val note = doc.getString("note") ?: "Bez poznámky"
                val priority = doc.getString("priority") ?: "Normální"
                findViewById<TextView>(R.id.tvInfo).text =
                    "👤 Pro: $worker\n✍️ Zadal: $createdBy\n📅 $date\n⚑ $priority\n\n$note"

                val status = doc.getString("workStatus") ?: "new"
                // The stored label wins over the local mapping. For example, a "waiting_other"
                // task saved as "Čeká: dodavatel" shows that reason, while statusLabel alone would
                // give only "Čeká".
                val statusLabel = doc.getString("workStatusLabel") ?: statusLabel(status)
                tvStatus.text = "Stav: $statusLabel"
                @Suppress("UNCHECKED_CAST")
                val checklist = doc.get("checklist") as? List<Map<String, Any?>> ?: emptyList()
                renderChecklist(checklist)

                // Missing or non-numeric coordinates become 0.0, which hides the map button below.
                val lat = (doc.get("latitude") as? Number)?.toDouble() ?: 0.0
                val lng = (doc.get("longitude") as? Number)?.toDouble() ?: 0.0

                val btnMap = findViewById<MaterialButton>(R.id.btnMap)
                // The button shows only when both values are non-zero. The click listener is
                // replaced on each snapshot, so it always uses the latest coordinates.
                btnMap.visibility = if (lat != 0.0 && lng != 0.0) View.VISIBLE else View.GONE
                if (btnMap.visibility == View.VISIBLE) {
                    btnMap.setOnClickListener {
                        try {
                            // Builds a geo: URI with the coordinates as a labelled query. If no
                            // app can handle it, startActivity throws and the catch shows a toast.
                            val uri = Uri.parse("geo:$lat,$lng?q=$lat,$lng(Místo úkolu)")
                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                        } catch (_: Throwable) { Toast.makeText(this, "Mapu se nepodařilo otevřít", Toast.LENGTH_SHORT).show() }
                    }
                }
            }
    }


    /**
     * Rebuilds every checkbox from the snapshot's list, because update writes replace the whole
     * array and the listener calls this again after each change.
     */
    private fun renderChecklist(items: List<Map<String, Any?>>) {
        renderingChecklist = true
        checklistBox.removeAllViews()
        if (items.isEmpty()) {
            checklistBox.addView(label("Tento úkol nemá checklist."))
            renderingChecklist = false
            return
        }
        // Each checkbox captures its index and the list it was built from. A tap rewrites the
        // whole list from that copy, not from fresh server data.
        items.forEachIndexed { index, item ->
            val text = item["text"]?.toString().orEmpty()
            val done = item["done"] as? Boolean ?: false
            val cb = CheckBox(this).apply {
                this.text = text
                textSize = 16f
                isChecked = done
                setPadding(4, 8, 4, 8)
                setOnCheckedChangeListener { _, checked ->
                    if (!renderingChecklist) updateChecklistItem(items, index, checked, text)
                }
            }
            checklistBox.addView(cb)
        }
        renderingChecklist = false
    }

    private fun updateChecklistItem(current: List<Map<String, Any?>>, index: Int, checked: Boolean, text: String) {
        // Produces a new list with only the tapped entry changed. For example,
        // [{a,false},{b,true}] with index 0 and checked=true becomes [{a,true},{b,true}]. Keys
        // other than text and done are not carried over.
        val next = current.mapIndexed { i, item ->
            mapOf(
                "text" to (item["text"]?.toString().orEmpty()),
                "done" to (if (i == index) checked else (item["done"] as? Boolean ?: false))
            )
        }
        // Called before the write is issued. The write is not awaited; a failure only shows a
        // toast.
        OfflineSync.markQueued(this)
        CompanyData.collection(db, "tasks").document(taskId).update("checklist", next)
            .addOnFailureListener { Toast.makeText(this, "Synchronizace checklistu selhala", Toast.LENGTH_SHORT).show() }
        // The history entry is logged right away, whether or not the checklist write later
        // succeeds.
        TaskHistory.log(taskId, "checklist", if (checked) "☑ Hotovo: $text" else "☐ Znovu otevřeno: $text")
    }

    /**
     * The first three choices map to fixed status codes and labels. The fourth opens a text prompt
     * for a custom reason.
     */
    private fun showWaitingDialog() {
        val reasons = arrayOf("Materiál", "Servis", "Rozhodnutí", "Jiné…")
        MaterialAlertDialogBuilder(this)
            .setTitle("Na co úkol čeká?")
            .setItems(reasons) { _, which ->
                when (which) {
                    0 -> updateWorkStatus("waiting_material", "Čeká na materiál", "⏸ Čeká na materiál")
                    1 -> updateWorkStatus("waiting_service", "Čeká na servis", "⏸ Čeká na servis")
                    2 -> updateWorkStatus("waiting_decision", "Čeká na rozhodnutí", "⏸ Čeká na rozhodnutí")
                    else -> showCustomWaitingDialog()
                }
            }
            .show()
    }

    private fun showCustomWaitingDialog() {
        val input = EditText(this).apply { hint = "Např. čeká na dodavatele" }
        MaterialAlertDialogBuilder(this)
            .setTitle("Jiný důvod čekání")
            .setView(input)
            .setPositiveButton("Uložit") { _, _ ->
                val reason = input.text.toString().trim()
                // A blank reason closes the dialog without saving anything. Otherwise the reason
                // is embedded in both the stored label and the history message.
                if (reason.isNotBlank()) updateWorkStatus("waiting_other", "Čeká: $reason", "⏸ Čeká: $reason")
            }
            .setNegativeButton("Zrušit", null)
            .show()
    }

    /**
     * Fallback only, used when a document has no stored workStatusLabel. Any unknown code,
     * including "new", maps to the new-task label.
     */
    private fun statusLabel(status: String): String = when (status) {
        "in_progress" -> "Rozpracováno"
        "waiting_material" -> "Čeká na materiál"
        "waiting_service" -> "Čeká na servis"
        "waiting_decision" -> "Čeká na rozhodnutí"
        "waiting_other" -> "Čeká"
        else -> "Nový"
    }

    /**
     * Does nothing when no user is signed in. Otherwise it sends one update with the status,
     * label, server time and author; the snapshot listener then refreshes the status text.
     */
    private fun updateWorkStatus(status: String, label: String, historyMessage: String) {
        val user = FirebaseAuth.getInstance().currentUser ?: return
        // The author is the part of the email before '@'; an email without '@' is used whole.
        val author = user.email?.substringBefore('@') ?: "Uživatel"
        val update = mutableMapOf<String, Any>(
            "workStatus" to status,
            "workStatusLabel" to label,
            "statusChangedAt" to FieldValue.serverTimestamp(),
            "statusChangedBy" to author
        )
        // startedAt and startedBy are overwritten every time "in_progress" is chosen, so they hold
        // the most recent start.
        if (status == "in_progress") {
            update["startedAt"] = FieldValue.serverTimestamp()
            update["startedBy"] = author
        }
        OfflineSync.markQueued(this)
        CompanyData.collection(db, "tasks").document(taskId)
            .update(update)
            .addOnFailureListener { e ->
                Toast.makeText(this, "Synchronizace stavu selhala: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
            }
        TaskHistory.log(taskId, "status", historyMessage)
        // The success toast appears before the server answers. A later failure adds a second toast
        // from the failure listener.
        Toast.makeText(this, "$label – uloženo", Toast.LENGTH_SHORT).show()
    }

    /**
     * Ignores empty or whitespace-only input, and also returns when no user is signed in.
     */
    private fun sendComment() {
        val text = etComment.text.toString().trim()
        if (text.isBlank()) return

        val user = FirebaseAuth.getInstance().currentUser ?: return
        // An email like "@example.com" gives a blank prefix, which takeIf turns into the default
        // author.
        val author = user.email?.substringBefore('@') ?.takeIf { it.isNotBlank() } ?: "Uživatel"
        val sendButton = findViewById<MaterialButton>(R.id.btnSendComment)
        sendButton.isEnabled = false

        // Stores both a server timestamp and the device time in millis. The comments listener
        // orders and formats by the millis field.
        val comment = mapOf(
            "text" to text,
            "author" to author,
            "authorUid" to user.uid,
            "createdAt" to FieldValue.serverTimestamp(),
            "timestamp" to System.currentTimeMillis()
        )

        OfflineSync.markQueued(this)
        CompanyData.collection(db, "tasks")
            .document(taskId)
            .collection("comments")
            .document()
            .set(comment)
            .addOnFailureListener { e ->
                Toast.makeText(this, "Synchronizace komentáře selhala: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
            }
        // The field is cleared and the button re-enabled as soon as the write is issued, without
        // waiting for it to finish.
        etComment.setText("")
        sendButton.isEnabled = true
        TaskHistory.log(taskId, "comment", "💬 Přidán komentář")
    }

    private fun listenComments() {
        registrations += CompanyData.collection(db, "tasks")
            .document(taskId)
            .collection("comments")
            .orderBy("timestamp", Query.Direction.ASCENDING)
            .addSnapshotListener { docs, _ ->
                commentsBox.removeAllViews()
                // A listener error also arrives with null docs, so errors show the same
                // placeholder as an empty list.
                if (docs == null || docs.isEmpty) {
                    commentsBox.addView(label("Zatím bez komentářů."))
                    return@addSnapshotListener
                }
                for (doc in docs.documents) {
                    val author = doc.getString("author") ?: "Uživatel"
                    val text = doc.getString("text").orEmpty()
                    val time = doc.getLong("timestamp") ?: 0L
                    // A zero or missing timestamp leaves the time part blank instead of showing
                    // the epoch.
                    val stamp = if (time > 0) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(time)) else ""
                    commentsBox.addView(card("$author · $stamp\n$text"))
                }
            }
    }

    /**
     * Returns before touching the button when no user is signed in. Otherwise it disables the
     * button that started the shot and does the decoding and compression on a new thread.
     */
    private fun savePhotoToFirestore(uri: Uri, phase: String) {
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val triggerButton = findViewById<MaterialButton>(
            if (phase == "after") R.id.btnPhotoAfter else R.id.btnPhotoBefore
        )
        triggerButton.isEnabled = false
        Toast.makeText(this, "Zmenšuji a ukládám fotku…", Toast.LENGTH_SHORT).show()

        // Decoding and compressing full camera images is too slow for the UI thread. Views and
        // Firestore writes are handed back through runOnUiThread.
        Thread {
            try {
                // The temp file is deleted right after compressPhoto returns, even when it returns
                // null, and only then does the null check throw.
                val compressed = compressPhoto(uri).also { contentResolver.delete(uri, null, null) }
                    ?: throw IllegalArgumentException("Obrázek se nepodařilo načíst")
                val base64 = Base64.encodeToString(compressed, Base64.NO_WRAP)
                // Base64 output is 4 characters per 3 bytes, rounded up. A 500,000-byte JPEG
                // becomes about 666,668 characters, under this limit; anything above about 562,500
                // bytes is rejected.
                if (base64.length > 750_000) throw IllegalArgumentException("Fotka je i po zmenšení příliš velká")

                val attachment = mapOf(
                    "type" to "image",
                    "phase" to phase,
                    "imageBase64" to base64,
                    "contentType" to "image/jpeg",
                    "sizeBytes" to compressed.size,
                    "uploadedByUid" to user.uid,
                    "uploadedBy" to (user.email?.substringBefore('@') ?: "Uživatel"),
                    "createdAt" to FieldValue.serverTimestamp(),
                    "timestamp" to System.currentTimeMillis()
                )

                // Back on the UI thread, the write is issued and the button re-enabled without
                // waiting for the server.
                runOnUiThread {
                    OfflineSync.markQueued(this@TaskDetailActivity)
                    CompanyData.collection(db, "tasks")
                        .document(taskId)
                        .collection("attachments")
                        .document()
                        .set(attachment)
                        .addOnFailureListener { e ->
                            Toast.makeText(this, "Synchronizace fotky selhala: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
                        }
                    triggerButton.isEnabled = true
                    val phaseLabel = if (phase == "after") "po práci" else "před prací"
                    TaskHistory.log(taskId, "photo", "📷 Přidána fotka $phaseLabel")
                    Toast.makeText(this, "Fotka uložena – pokud jste offline, odešle se po připojení", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    triggerButton.isEnabled = true
                    Toast.makeText(this, e.localizedMessage ?: "Fotku se nepodařilo zpracovat", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Reads the image twice: first its bounds only, then a power-of-two subsampled bitmap. It then
     * scales the longest side to at most 1000 px and lowers JPEG quality until the output fits.
     * Returns null when the image cannot be read or decoded.
     */
    private fun compressPhoto(uri: Uri): ByteArray? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sample = 1
        // Doubles the sample size until both sides are at most 1800. For example, 4000x3000 goes 1
        // to 2 (2000x1500, still too wide) to 4 (1000x750).
        while (bounds.outWidth / sample > 1800 || bounds.outHeight / sample > 1800) sample *= 2

        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sample }
        val sampled = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, decodeOptions) } ?: return null
        val maxSide = 1000f
        // For example, a 1500x1000 sampled bitmap gives scale 1000/1500 ≈ 0.667 and is resized to
        // 1000x666. A bitmap already at most 1000 px on its longest side is used as is.
        val scale = minOf(1f, maxSide / maxOf(sampled.width, sampled.height))
        val scaled = if (scale < 1f) Bitmap.createScaledBitmap(sampled, (sampled.width * scale).toInt(), (sampled.height * scale).toInt(), true) else sampled

        // Tries quality 72, 64, 56, 48 and 40, stopping at the first result of 500,000 bytes or
        // less. After the attempt at 40 it stops anyway, so the result can still exceed that size.
        var quality = 72
        var bytes: ByteArray
        do {
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
            bytes = out.toByteArray()
            quality -= 8
        } while (bytes.size > 500_000 && quality >= 40)
        // The scaled copy is recycled only when it is a separate bitmap, so the sampled bitmap is
        // never recycled twice.
        if (scaled != sampled) scaled.recycle()
        sampled.recycle()
        return bytes
    }

    /**
     * Sorts each attachment into the before, after or legacy section, in ascending timestamp
     * order. A failed snapshot arrives as no documents, so only the placeholders are shown.
     */
    private fun listenAttachments() {
        registrations += CompanyData.collection(db, "tasks")
            .document(taskId)
            .collection("attachments")
            .orderBy("timestamp", Query.Direction.ASCENDING)
            .addSnapshotListener { docs, _ ->
                beforeBox.removeAllViews()
                afterBox.removeAllViews()
                legacyBox.removeAllViews()
                var beforeCount = 0
                var afterCount = 0
                var legacyCount = 0

                for (doc in docs?.documents ?: emptyList()) {
                    val base64 = doc.getString("imageBase64").orEmpty()
                    // Documents without image data are skipped and not counted.
                    if (base64.isBlank()) continue
                    val author = doc.getString("uploadedBy") ?: "Uživatel"
                    // Attachments without a phase field go to the legacy section.
                    val phase = doc.getString("phase") ?: "legacy"
                    try {
                        val bytes = Base64.decode(base64, Base64.DEFAULT)
                        // Bytes that do not decode to a bitmap are skipped without counting;
                        // continue works here because it is inside the for loop.
                        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: continue
                        val cardView = photoCard(bitmap, author)
                        when (phase) {
                            "before" -> { beforeCount++; beforeBox.addView(cardView) }
                            "after" -> { afterCount++; afterBox.addView(cardView) }
                            else -> { legacyCount++; legacyBox.addView(cardView) }
                        }
                    } catch (_: Throwable) {
                        // Jedna vadná fotka nesmí shodit celou obrazovku.
                    }
                }

                // The before and after sections always show something; the legacy section and its
                // heading are hidden when empty.
                if (beforeCount == 0) beforeBox.addView(label("Zatím bez fotky před prací."))
                if (afterCount == 0) afterBox.addView(label("Zatím bez fotky po práci."))
                tvLegacyPhotos.visibility = if (legacyCount > 0) View.VISIBLE else View.GONE
                legacyBox.visibility = if (legacyCount > 0) View.VISIBLE else View.GONE
            }
    }

    /**
     * Shows the newest 50 events first, because of descending timestamp order and the limit.
     */
    private fun listenHistory() {
        registrations += CompanyData.collection(db, "tasks")
            .document(taskId)
            .collection("events")
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .limit(50)
            .addSnapshotListener { docs, _ ->
                historyBox.removeAllViews()
                if (docs == null || docs.isEmpty) {
                    historyBox.addView(label("Historie změn zatím není k dispozici."))
                    return@addSnapshotListener
                }
                for (doc in docs.documents) {
                    val author = doc.getString("author") ?: "Uživatel"
                    val message = doc.getString("message") ?: "Změna úkolu"
                    val time = doc.getLong("timestamp") ?: 0L
                    val stamp = if (time > 0) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(time)) else ""
                    // Unlike comments, history cards put the message first and the author and time
                    // below it.
                    historyBox.addView(card("$message\n$author · $stamp"))
                }
            }
    }

    /**
     * Builds a card with the photo at full width and an author caption. Padding and margins are
     * raw pixels.
     */
    private fun photoCard(bitmap: Bitmap, author: String): MaterialCardView {
        val item = MaterialCardView(this)
        item.radius = 16f
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(0, 8, 0, 8)
        item.layoutParams = params

        val box = LinearLayout(this)
        box.orientation = LinearLayout.VERTICAL
        box.setPadding(12, 12, 12, 12)

        val image = ImageView(this)
        image.setImageBitmap(bitmap)
        image.adjustViewBounds = true
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        image.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        val caption = TextView(this)
        caption.text = "Přidal: $author"
        caption.textSize = 13f
        caption.setPadding(4, 8, 4, 2)

        box.addView(image)
        box.addView(caption)
        item.addView(box)
        return item
    }

    /**
     * Plain text row, used for the empty-state placeholders in every section.
     */
    private fun label(text: String): TextView {
        return TextView(this).apply {
            this.text = text
            setPadding(8, 8, 8, 8)
        }
    }

    /**
     * Card with one text block, shared by comments and history. Padding and margins are raw
     * pixels.
     */
    private fun card(text: String): MaterialCardView {
        val item = MaterialCardView(this)
        item.setContentPadding(16, 14, 16, 14)
        item.radius = 14f
        val label = TextView(this)
        label.text = text
        label.textSize = 15f
        item.addView(label)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(0, 5, 0, 5)
        item.layoutParams = params
        return item
    }
}
