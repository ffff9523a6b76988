package com.jetbrains.integrations.testrail.model

import com.codepine.api.testrail.model.Case
import com.codepine.api.testrail.model.Section
import com.jetbrains.collections.toUnmodifiableList

typealias CaseId = Int

/**
 * TestRail wrapper to collect all the section's [childCases] and provide read-only access to a section.
 *
 * @param section original data from TestRail
 */
data class TestRailSectionWrapper(
        private val section: Section,
        internal val runId: Int = 0
) {
    /**
     * Equality covers only section and runId, not the collected cases.
     */
    private val childCases = ArrayList<Pair<CaseId, Case>>()

    /**
     * Wraps a new [Section] configured by [init].
     */
    constructor(runId: Int = 0, init: Section.() -> Unit) : this(Section().apply(init), runId)

    internal operator fun plusAssign(case: Case) {
        // Cases added without a key are stored under CaseId 0; sortedCases orders by the case's
        // own id, not by this key.
        this += 0 to case
    }

    internal operator fun plusAssign(case: Pair<CaseId, Case>) {
        childCases += case
    }

    internal val sortedCases: List<Pair<CaseId, Case>>
        get() = childCases
                .sortedBy { it.second.id }
                .toUnmodifiableList()

    internal val testRail: Section = section
}
