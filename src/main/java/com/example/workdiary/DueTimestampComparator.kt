/*
 * Orders tasks by due time, earliest first. A dueTimestamp of zero or below is treated as
 * Long.MAX_VALUE, so undated tasks sort last.
 */
package com.example.workdiary

class DueTimestampComparator : Comparator<TaskItem> {
    override fun compare(o1: TaskItem, o2: TaskItem): Int {
        val xt = if (o1.dueTimestamp > 0L) o1.dueTimestamp else Long.MAX_VALUE
        val yt = if (o2.dueTimestamp > 0L) o2.dueTimestamp else Long.MAX_VALUE
        return compareValues(xt, yt)
    }
}
