package com.example.workdiary

class DueTimestampComparator : Comparator<TaskItem> {
    override fun compare(o1: TaskItem, o2: TaskItem): Int {
        val x = o1
        val y = o2
        // A non-positive due time counts as no deadline, so that task sorts after every dated
        // task.
        val xt = if (x.dueTimestamp > 0L) x.dueTimestamp else Long.MAX_VALUE
        val yt = if (y.dueTimestamp > 0L) y.dueTimestamp else Long.MAX_VALUE
        return compareValues(xt, yt)
    }
}
