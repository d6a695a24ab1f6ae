/*
 * Orders strings alphabetically without regard to case, comparing their lowercase forms in the
 * default locale.
 */
package com.example.workdiary

import java.util.Locale

class DailyInfoNameComparator : Comparator<String> {
    override fun compare(o1: String, o2: String): Int {
        return compareValues(o1.lowercase(Locale.getDefault()), o2.lowercase(Locale.getDefault()))
    }
}
