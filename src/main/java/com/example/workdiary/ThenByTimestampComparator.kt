/*
 * Uses the wrapped comparator first and breaks only its ties by ascending timestamp.
 */
package com.example.workdiary

class ThenByTimestampComparator(
    private val previous: Comparator<TaskItem>
) : Comparator<TaskItem> {
    override fun compare(o1: TaskItem, o2: TaskItem): Int {
        val previousResult = previous.compare(o1, o2)
        if (previousResult != 0) return previousResult
        return compareValues(o1.timestamp, o2.timestamp)
    }
}
