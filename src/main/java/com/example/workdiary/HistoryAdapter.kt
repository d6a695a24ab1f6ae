/*
 * Shows a list of history entries as cards in a RecyclerView, with each card built in code rather
 * than inflated from a layout. onCreateViewHolder builds a padded vertical LinearLayout that holds
 * one TextView. VH keeps references to both views so binding can restyle them directly.
 * onBindViewHolder chooses one of two looks from the item's taskStatus, writes a multi-line
 * summary and attaches the tap and long-press callbacks. The item count follows the size of the
 * list passed in.
 */
package com.example.workdiary

import android.annotation.SuppressLint
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.graphics.toColorInt
import androidx.recyclerview.widget.RecyclerView

/**
 * Both callbacks receive the bound HistoryItem rather than its position.
 */
class HistoryAdapter(
    private val list: List<HistoryItem>,
    private val onClick: (HistoryItem) -> Unit,
    private val onLongClick: (HistoryItem) -> Unit
) : RecyclerView.Adapter<HistoryAdapter.VH>() {

    // Vytvoření vzhledu jedné karty uvnitř Historie
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val container = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes raw pixels, so the card spacing differs between screen densities.
            setPadding(32, 24, 32, 24)
            val params = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, 16) // Odstup mezi kartami historie
            }
            layoutParams = params
        }

        val tv = TextView(parent.context).apply {
            textSize = 15f
            setLineSpacing(0f, 1.2f)
        }

        container.addView(tv)
        return VH(container, tv)
    }

    // Naplnění daty a změna barvy rámečku
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = list[position]

        // Only the exact string "approved" gets the green style; any other status, including an
        // empty one, falls to the pending style.
        if (item.taskStatus == "approved") {
            // ZELENÝ STYL (Potvrzený úkol schválený šéfem)
            holder.container.background = GradientDrawable().apply {
                cornerRadius = 16f
                setColor("#F0FDF4".toColorInt()) // Světle zelené pozadí
                setStroke(1, "#BBF7D0".toColorInt()) // Jemný zelený rámeček
            }
            holder.tv.setTextColor(UiStyle.SUCCESS.toColorInt()) // Tmavě zelený text
            holder.tv.text =
                "🟢 [POTVRZENO]\n🛠️ Úkol: ${item.text}\n👷 Pro: ${item.worker}\n✍️ Zadal: ${item.createdByName}\n🏆 Splnil: ${item.doneBy}"

        } else {
            // ČERVENÝ STYL (Dokončeno, čeká se na schválení šéfem)
            holder.container.background = GradientDrawable().apply {
                cornerRadius = 16f
                setColor("#FFF7ED".toColorInt()) // Světle oranžové pozadí
                setStroke(1, "#FED7AA".toColorInt()) // Jemný oranžový rámeček
            }
            holder.tv.setTextColor(UiStyle.DANGER.toColorInt()) // Tmavě červený text
            holder.tv.text =
                "🔴 [ČEKÁ NA POTVRZENÍ]\n🛠️ Úkol: ${item.text}\n👷 Pro: ${item.worker}\n✍️ Zadal: ${item.createdByName}\n👤 Dokončil: ${item.doneBy}"
        }

        // Listeners are reassigned on every bind, so a recycled holder reports the item it
        // currently shows.
        holder.itemView.setOnClickListener { onClick(item) }
        // Returning true consumes the long press, so no ordinary click fires after it.
        holder.itemView.setOnLongClickListener { onLongClick(item); true }
    }

    override fun getItemCount(): Int = list.size

    /**
     * VH holds direct references to the views, so binding needs no view lookups.
     */
    class VH(val container: LinearLayout, val tv: TextView) : RecyclerView.ViewHolder(container)
}
