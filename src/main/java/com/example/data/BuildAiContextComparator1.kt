package com.example.data

import com.example.model.FlowEntry

/**
 * Orders entries by time, newest first, by swapping the compared arguments.
 */
class BuildAiContextComparator1 : Comparator<FlowEntry> {
    override fun compare(o1: FlowEntry, o2: FlowEntry): Int {
        return compareValues(o2.time, o1.time)
    }
}
