/*
 * Selects suites to act on: SelectedSuites pairs suite ids with their chosen cases, while
 * AllSuites contains every id.
 */
package com.jetbrains.integrations.testrail.model

sealed class SuiteIds {

    data class SelectedSuites(val suiteIdsWithCaseIds: List<Pair<Int, CaseIds.SelectedCases>>) : SuiteIds() {

        /**
         * A suite matches when any pair's first element equals it.
         */
        override fun contains(suiteId: Int) = suiteIdsWithCaseIds.any { it.first == suiteId }
    }

    object AllSuites : SuiteIds() {
        override fun contains(suiteId: Int) = true
        override fun toString() = javaClass.simpleName
    }

    internal abstract operator fun contains(suiteId: Int): Boolean
}
