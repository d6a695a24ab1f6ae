/*
 * Sorts names without regard to case by comparing their lowercase forms in the device's default
 * locale.
 */
package com.example.workdiary

import java.util.Locale

class NewTaskDialogNameComparator : Comparator<String> {
    override fun compare(o1: String, o2: String): Int {
        return compareValues(o1.lowercase(Locale.getDefault()), o2.lowercase(Locale.getDefault()))
    }
}
