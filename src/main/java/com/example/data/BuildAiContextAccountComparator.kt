package com.example.data

/**
 * Same largest-first ordering by amount, with the arguments swapped.
 */
class BuildAiContextAccountComparator : Comparator<Pair<String, Long>> {
    override fun compare(o1: Pair<String, Long>, o2: Pair<String, Long>): Int {
        return compareValues(o2.second, o1.second)
    }
}
