/*
 * Shows a list of (id, description, status) triples as padded cards whose views are built in code
 * rather than inflated. onCreateViewHolder makes one vertical LinearLayout holding a single
 * TextView. onBindViewHolder fills in the text and picks a green or red style from the status. A
 * long press passes the item's id to the caller's callback.
 */
package com.example.workdiary

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class SimpleLeavesAdapter(
    private val list: List<Triple<String, String, String>>, // (docId, description, status)
    private val onLongClick: (String) -> Unit
) : RecyclerView.Adapter<SimpleLeavesAdapter.VH>() {

    /**
     * Keeps both views so that binding can restyle the container's background and the TextView's
     * text without looking them up again.
     */
    class VH(val container: LinearLayout, val tv: TextView) : RecyclerView.ViewHolder(container)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val context = parent.context
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 24, 32, 24)
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, 16) }
        }

        val tv = TextView(context).apply {
            textSize = 15f
            setLineSpacing(0f, 1.2f)
        }

        layout.addView(tv)
        return VH(layout, tv)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = list[position]
        holder.tv.text = item.second

        // The match is exact and case-sensitive, so any other status, including "Approved" or an
        // empty string, gets the red style.
        if (item.third == "approved") {
            holder.container.background = GradientDrawable().apply {
                cornerRadius = 16f
                setColor(Color.parseColor("#E6F4EA"))
                setStroke(2, Color.parseColor("#10B981"))
            }
            holder.tv.setTextColor(Color.parseColor(UiStyle.SUCCESS))
        } else {
            holder.container.background = GradientDrawable().apply {
                cornerRadius = 16f
                setColor(Color.parseColor("#FCE8E6"))
                setStroke(2, Color.parseColor("#EF4444"))
            }
            holder.tv.setTextColor(Color.parseColor(UiStyle.DANGER))
        }

        // The listener is set again on every bind, so a recycled card reports the id of the item
        // it now shows. Returning true consumes the long press.
        holder.itemView.setOnLongClickListener {
            onLongClick(item.first)
            true
        }
    }

    override fun getItemCount() = list.size
}
