/*
 * Holds one history entry; HistoryAdapter picks the card style from its taskStatus.
 */
package com.example.workdiary

data class HistoryItem(
    val id: String,
    val text: String,
    val worker: String,
    val doneBy: String,
    val createdByName: String,
    val reasonForMove: String,
    val date: String,
    val taskStatus: String,
    val timestamp: Long
)
