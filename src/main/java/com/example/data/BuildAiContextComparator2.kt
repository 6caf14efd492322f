package com.example.data

import com.example.model.FlowEntry

/**
 * Same newest-first ordering by time, with the arguments swapped.
 */
class BuildAiContextComparator2 : Comparator<FlowEntry> {
    override fun compare(o1: FlowEntry, o2: FlowEntry): Int {
        return compareValues(o2.time, o1.time)
    }
}
