/*
 * Counts approved, finished tasks per person and draws two horizontal bar charts: one for who was
 * assigned the work and one for who actually completed it. onCreate first checks sign-in, then
 * builds the screen in code and starts a live Firestore query. Each snapshot rebuilds both counts
 * from scratch and redraws the charts through renderGraph. For managers, a confirmed clear sets
 * excludeFromStats on the matching tasks, which the listener then skips; the tasks themselves are
 * kept. The listener registration is stored in a field and removed in onDestroy.
 */
package com.example.workdiary

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

class StatsActivity : AppCompatActivity() {

    private val db = FirebaseFirestore.getInstance()
    private lateinit var layoutPlanned: LinearLayout // Kdo měl úkol
    private lateinit var layoutDone: LinearLayout    // Kdo úkol dokončil
    /**
     * Assigned only by loadStatisticsFromFirebase. It stays null if onCreate returns early, and
     * the safe call in onDestroy covers that case.
     */
    private var registration: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishing here returns before any view or listener exists, so nothing needs cleaning up
        // later.
        if (!UserAccess.requireSignedIn(this)) {
            finish()
            return
        }

        val scrollView = ScrollView(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.parseColor(UiStyle.SURFACE))
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                UiStyle.dp(this@StatsActivity, 20),
                UiStyle.dp(this@StatsActivity, 20),
                UiStyle.dp(this@StatsActivity, 20),
                UiStyle.dp(this@StatsActivity, 16)
            )
        }

        val tvMainTitle = TextView(this).apply {
            text = "Statistiky výkonu 📊"
            textSize = 26f
            setTextColor(Color.parseColor(UiStyle.PRIMARY))
            setPadding(0, 4, 0, UiStyle.dp(this@StatsActivity, 18))
            gravity = Gravity.START
        }

        // 1. SEKCE: KDO MĚL ÚKOL
        val tvPlannedTitle = TextView(this).apply {
            text = "📋 Kdo měl nejvíc naplánované práce:"
            textSize = 16f
            setTextColor(Color.parseColor(UiStyle.TEXT_SECONDARY))
            setPadding(0, 16, 0, 16)
        }
        layoutPlanned = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        // 2. SEKCE: KDO DOKONČIL
        val tvDoneTitle = TextView(this).apply {
            text = "🏆 Kdo úkoly reálně splnil a dokončil:"
            textSize = 16f
            setTextColor(Color.parseColor(UiStyle.TEXT_SECONDARY))
            setPadding(0, 32, 0, 16)
        }
        layoutDone = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        val btnBack = Button(this).apply {
            text = "Zpět na úkoly"
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                cornerRadius = 16f
                setColor(Color.parseColor("#64748B"))
            }
            setPadding(0, 24, 0, 24)
        }
        // Starts hidden and becomes visible only if the asynchronous manager check reports true,
        // so it never shows before that answer arrives.
        val btnClearGraph = Button(this).apply {
            text = "🗑️ Vymazat graf"
            isAllCaps = false
            visibility = View.GONE
        }

        // The same params object is passed to both buttons, giving each a 48 px top margin.
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 48, 0, 0) }

        layout.apply {
            addView(tvMainTitle)
            addView(tvPlannedTitle); addView(layoutPlanned)
            addView(tvDoneTitle); addView(layoutDone)
            addView(btnClearGraph, params)
            addView(btnBack, params)
        }
        scrollView.addView(layout)
        setContentView(scrollView)

        btnBack.setOnClickListener { finish() }
        UserAccess.isManager(this) { isManager ->
            btnClearGraph.visibility = if (isManager) View.VISIBLE else View.GONE
        }
        btnClearGraph.setOnClickListener { confirmClearStatistics() }

        loadStatisticsFromFirebase()
    }

    override fun onDestroy() {
        registration?.remove()
        super.onDestroy()
    }

    private fun loadStatisticsFromFirebase() {
        // Both filters must match, so a task counts only if isDone is true and taskStatus is
        // exactly "approved". Every snapshot rebuilds fresh maps, so counts always reflect the
        // current documents. When snapshot is null, as on a listener error, the update is skipped
        // and the charts keep their previous state.
        registration = CompanyData.collection(db, "tasks")
            .whereEqualTo("isDone", true) // Musí být označen jako splněný
            .whereEqualTo("taskStatus", "approved") // Musí mít schválenou historii
            .addSnapshotListener { snapshot, _ ->
                if (snapshot == null) return@addSnapshotListener

                val plannedMap = mutableMapOf<String, Int>()
                val doneMap = mutableMapOf<String, Int>()

                for (doc in snapshot) {
                    // Kontrola, zda statistiky nebyly vymazány
                    val isExcluded = doc.getBoolean("excludeFromStats") ?: false
                    if (isExcluded) continue

                    // A missing worker is counted under "Neuvedeno" like a real name, and a
                    // missing doneBy is counted under "Neznámý".
                    val workerStr = doc.getString("worker") ?: "Neuvedeno"
                    val doneByStr = doc.getString("doneBy") ?: "Neznámý"
                    // The worker field may carry a " | Dokončil:" suffix; only the text before it
                    // counts as planned work.
                    val isSplitDone = workerStr.contains(" | Dokončil:")

                    // 1. ZPRACOVÁNÍ PLÁNOVANÝCH
                    val rawWorker = if (isSplitDone) workerStr.substringBefore(" | Dokončil:").trim() else workerStr.trim()
                    // For example, "Anna + Petr | Dokončil: Petr" gives "Anna + Petr", then
                    // ["Anna", "Petr"], and each gets +1 in plannedMap. Blank entries and
                    // "Všichni" in any letter case are dropped. Names are keys exactly as trimmed,
                    // so different spellings count separately.
                    val workerList = rawWorker.split(" + ")
                        .map { it.trim() }
                        .filter { it.isNotBlank() && !it.equals("Všichni", ignoreCase = true) }
                    workerList.forEach { plannedMap[it] = (plannedMap[it] ?: 0) + 1 }

                    // 2. ZPRACOVÁNÍ DOKONČENÝCH
                    val actualDoers = doneByStr.trim().split(" + ").map { it.trim() }.filter { it.isNotBlank() }
                    // doneBy is split on " + " the same way, but without the "Všichni" filter, so
                    // that name would be counted here.
                    actualDoers.forEach { doneMap[it] = (doneMap[it] ?: 0) + 1 }
                }

                // Vykreslení grafů
                runOnUiThread {
                    // renderGraph clears its container first, so each new snapshot replaces the
                    // bars instead of appending to them.
                    renderGraph(layoutPlanned, plannedMap, UiStyle.PRIMARY) // Modrý graf pro plán
                    renderGraph(layoutDone, doneMap, UiStyle.SUCCESS) // Zelený graf pro realitu
                }
            }
    }

    private fun confirmClearStatistics() {
        AlertDialog.Builder(this)
            .setTitle("Vymazat graf?")
            .setMessage("Smažou se pouze údaje z grafu. Úkoly v historii zůstanou zachované.")
            .setPositiveButton("Vymazat") { _, _ -> clearStatistics() }
            .setNegativeButton("Zrušit", null)
            .show()
    }

    private fun clearStatistics() {
        CompanyData.collection(db, "tasks")
            .whereEqualTo("isDone", true)
            .whereEqualTo("taskStatus", "approved")
            .get()
            .addOnSuccessListener { snapshot ->
                if (snapshot.isEmpty) {
                    // When nothing matches, no batch runs and no completion toast would appear, so
                    // the result is reported here instead. Tasks that are already excluded still
                    // match the query and get rewritten.
                    Toast.makeText(this, "Graf už je prázdný", Toast.LENGTH_SHORT).show()
                    return@addOnSuccessListener
                }

                // Keeps each batch under Firestore's 500-write limit; for example, 1000 documents
                // become batches of 450, 450 and 100.
                val batches = snapshot.documents.chunked(450)
                // Completion listeners added without an executor run on the main thread, so this
                // counter and the failed flag change one at a time.
                var remainingBatches = batches.size
                var failed = false
                batches.forEach { docs ->
                    val batch = db.batch()
                    docs.forEach { doc ->
                        batch.update(doc.reference, "excludeFromStats", true)
                    }
                    // One toast appears after the last batch finishes, and it tells whether any
                    // batch failed.
                    batch.commit().addOnCompleteListener { result ->
                        remainingBatches--
                        if (!result.isSuccessful) failed = true
                        // Only the last completion to finish shows a toast, and failed reports
                        // whether any earlier batch had failed.
                        if (remainingBatches == 0) {
                            val message = if (failed) "Graf se nepodařilo celý vymazat" else "Graf byl vymazán"
                            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            .addOnFailureListener { e ->
                Toast.makeText(this, "Graf se nepodařilo vymazat: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
            }
    }

    /**
     * Draws one labelled bar per person into container, longest first, in colorStr. An empty map
     * shows a placeholder message instead.
     */
    private fun renderGraph(container: LinearLayout, data: Map<String, Int>, colorStr: String) {
        container.removeAllViews()
        if (data.isEmpty()) {
            container.addView(TextView(this).apply {
                text = "Zatím nejsou k dispozici žádná data"
                setTextColor(Color.GRAY)
                textSize = 14f
                setPadding(0, 8, 0, 8)
            })
            return
        }

        // sortedByDescending is stable, so tied counts keep the map's first-seen order, and
        // first() holds the largest count.
        val sortedData = data.toList().sortedByDescending { it.second }
        val maxCount = sortedData.first().second.toFloat()

        sortedData.forEach { (workerName, count) ->
            val workerLayout = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, 8, 0, 16)
            }

            workerLayout.addView(TextView(this).apply {
                text = "$workerName ($count úkolů)"
                setTextColor(Color.parseColor(UiStyle.TEXT))
                textSize = 14f
                setPadding(0, 0, 0, 8)
            })

            workerLayout.addView(View(this).apply {
                background = GradientDrawable().apply {
                    cornerRadius = 8f
                    setColor(Color.parseColor(colorStr))
                }
                // Every count is at least 1, so maxCount is positive whenever this runs. For
                // example, with a maximum of 10, a count of 5 gives fraction 0.5 and a width of
                // 250 + 40 = 290 px, while the top bar is 540 px.
                val fraction = if (maxCount > 0) count / maxCount else 0f
                // The MATCH_PARENT width is overwritten at once by the computed width; the extra
                // 40 px keeps the smallest bar visible. The height is 32 raw pixels, not dp.
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 32).apply {
                    width = (fraction * 500).toInt() + 40
                }
            })
            container.addView(workerLayout)
        }
    }
}
