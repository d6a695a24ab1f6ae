/*
 * Binds a list of TaskItem records to task cards in a RecyclerView. Each card is styled from its
 * priority, move reason and deadline, and its button taps are forwarded to the constructor
 * callbacks. onCreateViewHolder inflates item_task and VH looks up its views once;
 * onBindViewHolder then fills those views and sets new click listeners for the item at that
 * position. The deadline comes from dueTimestamp, or from parseTaskTime on the date text when that
 * is not positive, where 0 marks an unreadable date.
 */
package com.example.workdiary

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import java.util.Calendar

/**
 * Each callback receives the task id; onMoveClick also gets the card's context and onRequestClick
 * the task text.
 */
class TaskAdapter(
    private val list: List<TaskItem>,
    private val onDoneClick: (String) -> Unit,
    private val onMoveClick: (String, Context) -> Unit,
    private val onStartClick: (String) -> Unit,
    private val onRequestClick: (String, String) -> Unit
) : RecyclerView.Adapter<TaskAdapter.VH>() {

    // Třída VH: Uchovává jednotlivé prvky karty (textová pole a tlačítka) v paměti (zvyšuje výkon listu)
    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val card: MaterialCardView = view.findViewById(R.id.taskCard)
        val tvPriority: TextView = view.findViewById(R.id.tvPriority)
        val tvText: TextView = view.findViewById(R.id.tvTaskText)
        val tvWorker: TextView = view.findViewById(R.id.tvTaskWorker)
        val tvDate: TextView = view.findViewById(R.id.tvTaskDate)
        val tvReason: TextView = view.findViewById(R.id.tvTaskReason)
        val btnDone: MaterialButton = view.findViewById(R.id.btnDone)
        val btnMove: MaterialButton = view.findViewById(R.id.btnMove)
        val btnStart: MaterialButton = view.findViewById(R.id.btnStart)
        val btnRequest: MaterialButton = view.findViewById(R.id.btnRequest)
        val tvBundle: TextView = view.findViewById(R.id.tvBundleProgress)
    }

    /**
     * Both stay null until their setter is called, and taps are then ignored because they are
     * invoked with safe calls.
     */
    private var onItemClickListener: ((TaskItem) -> Unit)? = null
    private var onItemLongClickListener: ((TaskItem) -> Unit)? = null

    fun setOnItemClickListener(listener: (TaskItem) -> Unit) { onItemClickListener = listener }
    fun setOnItemLongClickListener(listener: (TaskItem) -> Unit) { onItemLongClickListener = listener }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_task, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = list[position]

        // 1. Nastavení textů
        holder.tvText.text = item.text
        // Visibility and text are set in both branches because holders are reused; skipping one
        // would leave the previous task's bundle line on the card.
        holder.tvBundle.visibility = if (item.workBundle) View.VISIBLE else View.GONE
        holder.tvBundle.text = if (item.workBundle) "🧩 Balíček práce • ${item.bundleDone}/${item.bundleTotal} hotovo" else ""
        holder.tvWorker.text = "👤 Pro: ${item.worker}   •   ✍️ Zadal: ${item.createdByName}"
        
        // When both flags are set, the help request wins, so only one tag is ever appended.
        val tagText = when {
            item.helpRequested -> "   🤝 POTŘEBUJE POMOC"
            item.cannotFinishRequested -> "   ⏳ NESTÍHÁM"
            else -> ""
        }
        holder.tvDate.text = "📅 ${item.date}$tagText"

        holder.tvReason.visibility = if (item.reasonForMove.isBlank()) View.GONE else View.VISIBLE
        holder.tvReason.text = if (item.reasonForMove.isBlank()) "" else "↪ ${item.reasonForMove}"

        // Any priority other than Normální shows the badge; values other than Urgentní get the
        // DŮLEŽITÉ label with the amber background.
        holder.tvPriority.visibility = if (item.priority == "Normální") View.GONE else View.VISIBLE
        holder.tvPriority.text = if (item.priority == "Urgentní") "URGENTNÍ" else "DŮLEŽITÉ"
        holder.tvPriority.setTextColor(Color.WHITE)
        holder.tvPriority.setBackgroundColor(Color.parseColor(if (item.priority == "Urgentní") "#B42318" else "#B45309"))

        val dueMillis = when {
            item.dueTimestamp > 0L -> item.dueTimestamp
            else -> parseTaskTime(item.date)
        }
        // A negative value means the due time has passed, e.g. due one hour ago gives -3600000.
        val remainingMillis = dueMillis - System.currentTimeMillis()
        // Barvy karty: priorita, přesunutý úkol, termín do 24 h nebo po termínu, jinak zelená
        val (cardBg, stroke, accent) = when {
            item.priority == "Urgentní" -> Triple("#FFF4F2", "#F04438", "#B42318")
            item.reasonForMove.isNotBlank() -> Triple("#F8FAFC", "#64748B", "#334155")
            // DAY_MILLIS is 24 h. A dueMillis of 0 means there is no usable date, so both
            // deadline colours are skipped and the card stays green. Urgent priority and a moved
            // task take precedence over the deadline.
            dueMillis != 0L && remainingMillis <= MainActivity.DAY_MILLIS && remainingMillis >= 0L -> Triple("#FFFAEB", "#F5C26B", "#B45309")
            dueMillis != 0L && remainingMillis < 0L -> Triple("#FFF4F2", "#FDA29B", "#B42318")
            else -> Triple("#F4FBF6", "#86C99A", "#15803D")
        }
        holder.card.setCardBackgroundColor(Color.parseColor(cardBg))
        holder.card.setStrokeColor(Color.parseColor(stroke))
        holder.btnDone.backgroundTintList = ColorStateList.valueOf(Color.parseColor(accent))
        holder.btnMove.setTextColor(Color.parseColor(accent))
        holder.btnMove.setStrokeColor(ColorStateList.valueOf(Color.parseColor(accent)))

        // ✅ 3. AKCE: Tlačítko "Hotovo"
        holder.btnDone.setOnClickListener {
            // A bundle with steps left, e.g. 2 of 5 done, only shows a toast; a bundle with a
            // total of 0 passes straight to onDoneClick.
            if (item.workBundle && item.bundleTotal > 0 && item.bundleDone < item.bundleTotal) {
                Toast.makeText(holder.itemView.context, "Nejdřív dokonči všechny kroky balíčku (${item.bundleDone}/${item.bundleTotal})", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            onDoneClick(item.id)
        }

        // ✅ 4. AKCE: Tlačítko "Přesunout"
        holder.btnMove.setOnClickListener {
            onMoveClick(item.id, holder.itemView.context)
        }

        // Hidden while the task is in progress, but the listener is still set so that a reused
        // holder works once the button is shown again.
        holder.btnStart.visibility = if (item.workStatus == "in_progress") View.GONE else View.VISIBLE
        holder.btnStart.setOnClickListener { onStartClick(item.id) }
        holder.btnRequest.setOnClickListener { anchor ->
            val popup = PopupMenu(holder.itemView.context, anchor)
            popup.menu.add("🤝 Pomoc / ⏳ Nestíhám")
            popup.menu.add("📅 Přesunout termín")
            popup.menu.add("📋 Otevřít detail")
            // Items are matched by their title text, so each title here must equal the string
            // passed to menu.add exactly; returning true marks the click as handled.
            popup.setOnMenuItemClickListener { menuItem ->
                when (menuItem.title.toString()) {
                    "🤝 Pomoc / ⏳ Nestíhám" -> onRequestClick(item.id, item.text)
                    "📅 Přesunout termín" -> onMoveClick(item.id, holder.itemView.context)
                    "📋 Otevřít detail" -> onItemClickListener?.invoke(item)
                }
                true
            }
            popup.show()
        }
        holder.itemView.setOnClickListener { onItemClickListener?.invoke(item) }
        // Returning true consumes the long press, so the normal click listener does not also fire.
        holder.itemView.setOnLongClickListener {
            onItemLongClickListener?.invoke(item)
            true
        }
    }

    override fun getItemCount(): Int = list.size

    // Čte den, měsíc, rok a volitelně hodinu a minutu z textu data; bez času platí 23:59, při chybě 0
    private fun parseTaskTime(dateString: String): Long {
        // Every non-digit becomes a space, so the first three number groups are read as day, month
        // and year, and the fourth and fifth, if present, as hour and minute. Month is reduced by
        // one because Calendar months start at 0. A number group too large for Int throws, and the
        // catch returns 0.
        return try {
            val numbers = dateString
                .replace(Regex("[^0-9]"), " ")
                .split(Regex("\\s+"))
                .filter { it.isNotBlank() }
            // Fewer than three groups cannot form a date, and 0 makes the card colouring skip both
            // deadline states.
            if (numbers.size < 3) return 0L
            Calendar.getInstance().apply {
                set(Calendar.YEAR, numbers[2].toInt())
                set(Calendar.MONTH, numbers[1].toInt() - 1)
                set(Calendar.DAY_OF_MONTH, numbers[0].toInt())
                if (numbers.size >= 5) {
                    set(Calendar.HOUR_OF_DAY, numbers[3].toInt())
                    set(Calendar.MINUTE, numbers[4].toInt())
                } else {
                    set(Calendar.HOUR_OF_DAY, 23)
                    set(Calendar.MINUTE, 59)
                }
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
        } catch (_: Exception) {
            0L
        }
    }
}
