/*
 * Shows the main screen's task dialogs: picking which active workers finished a task, asking for a
 * reason before rescheduling, and choosing a new due date and time. showWhoDidItDialog loads
 * worker names, keeps an "ALL" row in step with the individual rows, and checks for an "after"
 * photo when the task requires one before handing off to finishTask. showReasonForMoveDialog saves
 * a non-empty reason and opens openDateChangeDialog only once that write succeeds. Every read and
 * write goes through CompanyData.collection with activity.db.
 */
package com.example.workdiary

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.widget.EditText
import android.widget.Toast
import java.util.Calendar
import java.util.Locale

object MainDialogs {
    fun showWhoDidItDialog(activity: MainActivity, docId: String) {
        CompanyData.collection(activity.db, "workerDirectory")
            .whereEqualTo("active", true)
            .get()
            .addOnSuccessListener { snap ->
                val names = snap.documents
                    .mapNotNull { it.getString("name")?.trim() }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .sortedBy { it.lowercase(Locale.getDefault()) }

                // With no usable names the dialog is never built; blank names and duplicates were
                // already dropped above.
                if (names.isEmpty()) {
                    Toast.makeText(activity, "Nejsou uložená jména pracovníků", Toast.LENGTH_SHORT).show()
                    return@addOnSuccessListener
                }

                // Index 0 is the synthetic ALL row, so worker names sit at indices 1 to size-1 and
                // every loop below starts at 1. checkedItems starts all false, so nothing is
                // preselected.
                val options = listOf("ALL – označit všechny") + names
                val checkedItems = BooleanArray(options.size)

                val dialog = AlertDialog.Builder(activity)
                    .setTitle("Kdo úkol udělal?")
                    .setMultiChoiceItems(options.toTypedArray(), checkedItems, null)
                    .setPositiveButton("Potvrdit", null)
                    .setNegativeButton("Zrušit", null)
                    .create()

                // The list view and buttons exist only once the dialog is shown. Replacing the
                // positive button's click listener here stops the automatic dismiss, so the dialog
                // stays open when validation fails.
                dialog.setOnShowListener {
                    // The list's multiple-choice mode has already toggled the tapped row before
                    // this listener runs, so isItemChecked returns the new state.
                    dialog.listView.setOnItemClickListener { _, _, position, _ ->
                        if (position == 0) {
                            // When ALL is ticked, every worker row copies its state, so ticking it
                            // selects everyone and unticking it clears everyone.
                            val isAllChecked = dialog.listView.isItemChecked(0)
                            for (i in 1 until options.size) {
                                dialog.listView.setItemChecked(i, isAllChecked)
                            }
                        } else {
                            // ALL follows the worker rows. With three workers, ticking the last
                            // unticked one turns ALL on, and unticking any row turns it off.
                            val allWorkersChecked = (1 until options.size).all { index ->
                                dialog.listView.isItemChecked(index)
                            }
                            dialog.listView.setItemChecked(0, allWorkersChecked)
                        }
                    }

                    val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    okButton.setOnClickListener {
                        val selected = mutableListOf<String>()

                        // Only worker rows are read, so the ALL row never shows up among the
                        // names.
                        for (i in 1 until options.size) {
                            if (dialog.listView.isItemChecked(i)) {
                                selected.add(options[i])
                            }
                        }

                        if (selected.isEmpty()) {
                            Toast.makeText(activity, "Vyber alespoň jedno jméno", Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }

                        // Two selected names A and B are stored as "A + B"; the list itself is
                        // passed on separately.
                        val doneByText = selected.joinToString(" + ")

                        val taskRef = CompanyData.collection(activity.db, "tasks").document(docId)
                        // The task is read again on each confirm, and a missing or null
                        // requireAfterPhoto counts as false.
                        taskRef.get().addOnSuccessListener { taskDoc ->
                            val requireAfterPhoto = taskDoc.getBoolean("requireAfterPhoto") == true
                            // Completion goes ahead only if at least one attachment has phase
                            // "after"; otherwise the dialog stays open so the user can add one.
                            if (requireAfterPhoto) {
                                taskRef.collection("attachments")
                                    .whereEqualTo("phase", "after")
                                    .get()
                                    .addOnSuccessListener { photos ->
                                        if (photos.isEmpty) {
                                            Toast.makeText(activity, "📸 Tento úkol vyžaduje fotku PO dokončení. Přidej ji nejdřív v detailu úkolu.", Toast.LENGTH_LONG).show()
                                        } else finishTask(activity, docId, doneByText, selected, dialog)
                                    }
                                    .addOnFailureListener { Toast.makeText(activity, "Kontrolu fotky se nepodařilo provést", Toast.LENGTH_SHORT).show() }
                            } else {
                                finishTask(activity, docId, doneByText, selected, dialog)
                            }
                        }

                    }
                }

                dialog.show()
            }
            .addOnFailureListener {
                Toast.makeText(activity, "Seznam pracovníků se nepodařilo načíst", Toast.LENGTH_SHORT).show()
            }
    }

    /**
     * The dialog cannot be cancelled by tapping outside, so only the two buttons close it.
     */
    fun showReasonForMoveDialog(activity: MainActivity, docId: String, ctx: Context) {
        val input = EditText(ctx).apply {
            hint = "Důvod přesunu (např. chybí materiál)..."
        }

        AlertDialog.Builder(ctx)
            .setTitle("Proč se termín přesouvá?")
            .setMessage("Zadej krátký důvod odložení úkolu:")
            .setView(input)
            .setCancelable(false)
            .setPositiveButton("Pokračovat") { _, _ ->
                val reason = input.text.toString().trim()
                // The positive button has already closed this dialog, so an empty reason opens a
                // fresh copy and the question is asked again.
                if (reason.isEmpty()) {
                    Toast.makeText(ctx, "Musíš uvést důvod přesunu!", Toast.LENGTH_SHORT).show()
                    showReasonForMoveDialog(activity, docId, ctx)
                } else {
                    // The date picker opens only after the reason is saved; if the update fails,
                    // nothing further happens.
                    CompanyData.collection(activity.db, "tasks").document(docId)
                        .update("reasonForMove", reason)
                        .addOnSuccessListener {
                            openDateChangeDialog(activity, docId, ctx)
                        }
                }
            }
            .setNegativeButton("Zrušit", null)
            .show()
    }

    fun openDateChangeDialog(activity: MainActivity, docId: String, ctx: Context) {
        // Used only to preset both pickers to the current date and time.
        val calendar = Calendar.getInstance()

        DatePickerDialog(
            ctx,
            { _, year, month, day ->
                TimePickerDialog(
                    ctx,
                    { _, hour, minute ->
                        val timeText = String.format(Locale.getDefault(), "%02d:%02d", hour, minute)
                        // DatePicker months start at zero, hence the +1. Day 5, month index 2,
                        // 14:07 gives "5.3.<year> v 14:07".
                        val newDateText = "$day.${month + 1}.$year v $timeText"

                        // Builds epoch milliseconds in the device's default time zone from the
                        // picked values. Seconds and milliseconds are zeroed so the timestamp
                        // matches the minute in the text.
                        val newCalendar = Calendar.getInstance()
                        newCalendar.set(Calendar.YEAR, year)
                        newCalendar.set(Calendar.MONTH, month)
                        newCalendar.set(Calendar.DAY_OF_MONTH, day)
                        newCalendar.set(Calendar.HOUR_OF_DAY, hour)
                        newCalendar.set(Calendar.MINUTE, minute)
                        newCalendar.set(Calendar.SECOND, 0)
                        newCalendar.set(Calendar.MILLISECOND, 0)

                        CompanyData.collection(activity.db, "tasks").document(docId)
                            .update(
                                "date", newDateText,
                                "dueTimestamp", newCalendar.timeInMillis
                            )
                            .addOnSuccessListener {
                                // The history entry and toast appear only after both fields have
                                // been written.
                                TaskHistory.log(docId, "due_date", "📅 Termín změněn na $newDateText")
                                Toast.makeText(ctx, "Termín úspěšně posunut", Toast.LENGTH_SHORT).show()
                            }
                    },
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    true
                ).show()
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    /**
     * Marks the task done and waiting for approval: taskStatus becomes "pending" and the names are
     * stored both as joined text and as a list.
     */
    fun finishTask(activity: MainActivity, docId: String, doneByText: String, selected: List<String>, dialog: AlertDialog) {
        val taskRef = CompanyData.collection(activity.db, "tasks").document(docId)
        taskRef.update(
            "doneBy", doneByText,
            "doneByNames", selected,
            "isDone", true,
            "workStatus", "done",
            "workStatusLabel", "Hotovo – čeká na schválení",
            "taskStatus", "pending"
        ).addOnFailureListener { e -> Toast.makeText(activity, "Synchronizace změny selhala: ${e.localizedMessage}", Toast.LENGTH_LONG).show() }

        // These steps run straight after the update is issued, without waiting for its result, so
        // they also run while the device is offline.
        OfflineSync.markQueued(activity)
        RecurringTasks.createNextIfNeeded(docId)
        TaskHistory.log(docId, "done", "✅ Úkol označili jako hotový: $doneByText")
        // " offline" is appended when isOnlineNowForOffline returns false.
        Toast.makeText(activity, "Hotovo uloženo" + if (!activity.isOnlineNowForOffline()) " offline" else "", Toast.LENGTH_SHORT).show()
        // Closes the who-did-it dialog, which the confirm handler had kept open.
        dialog.dismiss()
    }
}
