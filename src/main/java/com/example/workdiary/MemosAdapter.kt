/*
 * Renders each (document id, text) pair as a rounded card holding one TextView and reports taps by
 * document id. It reads the list it was given by reference and never modifies it, so the owner
 * changes that list and then calls a notify method.
 */
package com.example.workdiary

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class MemosAdapter(private val list: List<Pair<String, String>>, private val onClick: (String) -> Unit) : RecyclerView.Adapter<MemosAdapter.VH>() {
    /**
     * Keeps the card and its text view so binding needs no view lookups.
     */
    class VH(val container: LinearLayout, val tv: TextView) : RecyclerView.ViewHolder(container)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val c = parent.context
        val container = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 24, 32, 24)
            layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, 16) }
            background = GradientDrawable().apply { cornerRadius = 16f; setColor(Color.parseColor(UiStyle.SURFACE)); setStroke(UiStyle.dp(c, 1), Color.parseColor(UiStyle.OUTLINE)) }
        }
        val tv = TextView(c).apply { textSize = 15f; setTextColor(Color.parseColor(UiStyle.TEXT)); setLineSpacing(0f, 1.2f) }
        container.addView(tv)
        return VH(container, tv)
    }
    override fun onBindViewHolder(holder: VH, position: Int) {
        val pair = list[position]
        holder.tv.text = pair.second
        // A new listener is set on every bind, so a recycled card always reports the id of the
        // pair it currently shows.
        holder.itemView.setOnClickListener { onClick(pair.first) }
    }
    override fun getItemCount(): Int = list.size
}
