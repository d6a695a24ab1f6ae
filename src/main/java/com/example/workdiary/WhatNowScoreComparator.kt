/*
 * Orders score triples by descending score, since b is compared to a; text and reason are ignored.
 */
package com.example.workdiary

class WhatNowScoreComparator : Comparator<Triple<Int, String, String>> {
    override fun compare(
        a: Triple<Int, String, String>,
        b: Triple<Int, String, String>
    ): Int {
        return compareValues(b.first, a.first)
    }
}
