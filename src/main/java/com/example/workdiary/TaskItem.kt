/*
 * Holds one diary task as an immutable data class; every field after note has a default, so
 * callers can build an item from the first six values alone, with the location at 0.0 and the due
 * time at 0L.
 */
package com.example.workdiary

data class TaskItem(
    val id: String,
    val text: String,
    val worker: String,
    val date: String,
    val timestamp: Long,
    val note: String,
    val reasonForMove: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,

    val priority: String = "Normální",
    val dueTimestamp: Long = 0L,
    val createdByName: String = "Neuvedeno",
    val helpRequested: Boolean = false,
    val cannotFinishRequested: Boolean = false,
    val workBundle: Boolean = false,
    val bundleTotal: Int = 0,
    val bundleDone: Int = 0,
    val workStatus: String = "new"
)
