package com.example.data

/**
 * Orders (name, amount) entries by amount, largest first, by swapping the compared arguments.
 */
class BuildAiContextCategoryComparator : Comparator<Pair<String, Long>> {
    override fun compare(o1: Pair<String, Long>, o2: Pair<String, Long>): Int {
        return compareValues(o2.second, o1.second)
    }
}
