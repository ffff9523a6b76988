/*
 * Selects suites by id. AllSuites matches every id, while SelectedSuites matches only the ids
 * paired with case selections in its list.
 */
package com.jetbrains.integrations.testrail.model

sealed class SuiteIds {

    internal abstract operator fun contains(suiteId: Int): Boolean

    object AllSuites : SuiteIds() {
        override fun contains(suiteId: Int) = true
        override fun toString() = this::class.java.simpleName
    }

    data class SelectedSuites(
        val suiteIdsWithCaseIds: List<Pair<Int, CaseIds.SelectedCases>>
    ) : SuiteIds() {
        /**
         * Linear scan over the pairs; an empty list contains no suite.
         */
        override fun contains(suiteId: Int) = suiteIdsWithCaseIds.any { (innerSuiteId, _) -> innerSuiteId == suiteId }
    }
}
