/*
 * Wraps a TestRail section with a run id (0 by default) and collects cases paired with an integer.
 */
package com.jetbrains.integrations.testrail.model

import com.codepine.api.testrail.model.Case
import com.codepine.api.testrail.model.Section
import com.jetbrains.collections.toUnmodifiableList

data class TestRailSection(private val section: Section, internal val runId: Int = 0) {
    private val childCases = ArrayList<Pair<Int, Case>>()
    internal val raw: Section = section

    constructor(runId: Int = 0, init: Section.() -> Unit) : this(Section().apply(init), runId)

    internal operator fun plusAssign(case: Case) {
        // A bare case is stored paired with 0.
        this += 0 to case
    }

    internal operator fun plusAssign(case: Pair<Int, Case>) {
        childCases.add(case)
    }

    /**
     * Cases are sorted by case id only, so the paired integer does not affect the order. The
     * result is a new unmodifiable list on each access.
     */
    internal val sortedCases get() = childCases.sortedBy { it.second.id }.toUnmodifiableList()
}
