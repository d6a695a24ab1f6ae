/*
 * Shows a shopping list built in code and kept in sync with the Firestore shopping collection
 * through one snapshot listener. List items are documents of kind simpleShopping; adding, editing,
 * ticking and deleting write straight to Firestore, and the listener then redraws the whole list
 * instead of the UI changing rows itself. The same collection also holds stock documents of other
 * kinds, which only the read-only stock dialog shows. The listener registered in load is removed
 * in onDestroy.
 */
package com.example.workdiary

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

class ShoppingActivity : AppCompatActivity() {

    private val db = FirebaseFirestore.getInstance()
    /**
     * Cleared and rebuilt from scratch on every snapshot.
     */
    private lateinit var listBox: LinearLayout
    /**
     * Kept so onDestroy can detach the listener; otherwise it would keep calling back into a
     * destroyed activity.
     */
    private var registration: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val root = ScrollView(this)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 32)
        }
        root.addView(content)

        content.addView(TextView(this).apply {
            text = "🛒 Nákupní seznam"
            textSize = 23f
            setTextColor(Color.parseColor(UiStyle.PRIMARY))
            setPadding(0, 0, 0, 6)
        })

        content.addView(TextView(this).apply {
            text = "Jednoduše napiš, co koupit. Hotové položky odškrtni."
            setTextColor(Color.parseColor(UiStyle.TEXT_SECONDARY))
            setPadding(0, 0, 0, 12)
        })

        content.addView(Button(this).apply {
            text = "＋ Přidat položku"
            isAllCaps = false
            setOnClickListener { addItemDialog() }
        })

        listBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 10, 0, 10)
        }
        content.addView(listBox)

        content.addView(Button(this).apply {
            text = "🗑 Vymazat koupené"
            isAllCaps = false
            setOnClickListener { clearBought() }
        })

        content.addView(Button(this).apply {
            text = "📦 Otevřít sklad materiálu"
            isAllCaps = false
            setOnClickListener { showStock() }
        })

        setContentView(root)
        // Runs after listBox is assigned, because the listener touches listBox.
        load()
    }

    override fun onDestroy() {
        registration?.remove()
        super.onDestroy()
    }

    private fun load() {
        registration = CompanyData.collection(db, "shopping")
            .addSnapshotListener { snap, _ ->
                listBox.removeAllViews()

                // Drops stock documents, then sorts unbought before bought (false orders before
                // true) and by time ascending, with a missing time counted as 0. E.g. bought at
                // time 5, unbought at 9 and unbought at 3 end up ordered 3, 9, 5.
                val items = snap?.documents
                    ?.filter { it.getString("kind") == "simpleShopping" }
                    ?.sortedWith(
                        compareBy(
                            { it.getBoolean("bought") == true },
                            { it.getLong("time") ?: 0L }
                        )
                    ) ?: emptyList()

                if (items.isEmpty()) {
                    listBox.addView(TextView(this).apply {
                        text = "Seznam je prázdný 🎉"
                        textSize = 16f
                        setPadding(8, 20, 8, 20)
                    })
                }

                for (doc in items) {
                    val text = doc.getString("text") ?: "Položka"
                    val bought = doc.getBoolean("bought") == true

                    val row = LinearLayout(this).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(4, 7, 4, 7)
                    }

                    // isChecked is set before the listener is attached, so the initial value does
                    // not write back to Firestore.
                    val check = CheckBox(this).apply {
                        isChecked = bought
                        // Unticking clears boughtAt to null; the write fires the snapshot
                        // listener, which rebuilds all rows including this one.
                        setOnCheckedChangeListener { _, checked ->
                            doc.reference.update(
                                "bought", checked,
                                "boughtAt", if (checked) System.currentTimeMillis() else null
                            )
                        }
                    }

                    row.addView(check)
                    row.addView(TextView(this).apply {
                        this.text = text
                        textSize = 17f
                        setTextColor(if (bought) Color.parseColor(UiStyle.TEXT_SECONDARY) else Color.parseColor(UiStyle.TEXT))
                        alpha = if (bought) 0.55f else 1f
                        setPadding(4, 0, 4, 0)
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

                    // Passes the text as displayed, so a document without text opens the editor
                    // with the fallback label.
                    row.setOnLongClickListener {
                        editItem(doc.id, text)
                        true
                    }

                    listBox.addView(row)
                }
            }
    }

    /**
     * Input is trimmed and a blank entry is dropped without any message.
     */
    private fun addItemDialog() {
        val input = EditText(this).apply {
            hint = "Např. Granule 5 pytlů"
            isSingleLine = false
        }

        MaterialAlertDialogBuilder(this)
            .setTitle("Přidat do nákupu")
            .setView(input)
            .setPositiveButton("Přidat") { _, _ ->
                val text = input.text.toString().trim()
                if (text.isNotEmpty()) {
                    // New items start unbought, and their creation time sets their place in the
                    // list order.
                    CompanyData.collection(db, "shopping").add(
                        mapOf(
                            "kind" to "simpleShopping",
                            "text" to text,
                            "bought" to false,
                            "time" to System.currentTimeMillis()
                        )
                    )
                }
            }
            .setNegativeButton("Zrušit", null)
            .show()
    }

    /**
     * Saving changes only the text field; the neutral button deletes the item at once, with no
     * second confirmation.
     */
    private fun editItem(id: String, oldText: String) {
        val input = EditText(this).apply {
            setText(oldText)
            setSelection(oldText.length)
        }

        MaterialAlertDialogBuilder(this)
            .setTitle("Upravit položku")
            .setView(input)
            .setPositiveButton("Uložit") { _, _ ->
                val text = input.text.toString().trim()
                if (text.isNotEmpty()) {
                    CompanyData.collection(db, "shopping").document(id).update("text", text)
                }
            }
            .setNeutralButton("Smazat") { _, _ ->
                CompanyData.collection(db, "shopping").document(id).delete()
            }
            .setNegativeButton("Zrušit", null)
            .show()
    }

    /**
     * Asks Firestore for bought simpleShopping items using two equality filters, then confirms
     * using the count from that result.
     */
    private fun clearBought() {
        CompanyData.collection(db, "shopping")
            .whereEqualTo("kind", "simpleShopping")
            .whereEqualTo("bought", true)
            .get()
            .addOnSuccessListener { snap ->
                if (snap.isEmpty) {
                    Toast.makeText(this, "Žádné koupené položky", Toast.LENGTH_SHORT).show()
                    return@addOnSuccessListener
                }

                // Deletion uses the documents from this query, so items ticked after it ran stay
                // in place.
                MaterialAlertDialogBuilder(this)
                    .setTitle("Vymazat koupené?")
                    .setMessage("Smažu ${snap.size()} označených položek.")
                    .setPositiveButton("Vymazat") { _, _ ->
                        snap.documents.forEach { it.reference.delete() }
                    }
                    .setNegativeButton("Zrušit", null)
                    .show()
            }
    }

    /**
     * Reads the whole collection once and filters on the client: documents of other kinds that
     * have a quantity or minQuantity field.
     */
    private fun showStock() {
        CompanyData.collection(db, "shopping")
            .get()
            .addOnSuccessListener { snap ->
                val stock = snap.documents
                    .filter { doc ->
                        doc.getString("kind") != "simpleShopping" &&
                            (doc.contains("quantity") || doc.contains("minQuantity"))
                    }
                    .sortedBy { it.getString("name") ?: it.getString("text") ?: "" }

                // The text is built once per tap and is not refreshed while the dialog is open.
                val text = if (stock.isEmpty()) {
                    "Ve skladu zatím nejsou žádné položky."
                } else {
                    stock.joinToString("\n\n") { doc ->
                        val name = doc.getString("name") ?: doc.getString("text") ?: "Materiál"
                        // Missing quantity shows as 0.0 and missing unit falls back to ks.
                        val qty = doc.getDouble("quantity") ?: 0.0
                        val unit = doc.getString("unit") ?: "ks"
                        "📦 $name  •  $qty $unit"
                    }
                }

                MaterialAlertDialogBuilder(this)
                    .setTitle("📦 Sklad materiálu")
                    .setMessage(text)
                    .setPositiveButton("Zavřít", null)
                    .show()
            }
    }
}
