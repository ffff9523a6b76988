/*
 * Tests whether a selection pair belongs to the given suite by comparing the pair's first value
 * with the suite's id.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Suite
import com.jetbrains.integrations.testrail.model.CaseIds
import kotlin.Pair

internal class SuiteIdMatchPredicate(private val suite: Suite)
    : (Pair<Int, CaseIds.SelectedCases>) -> Boolean {
    override fun invoke(pair: Pair<Int, CaseIds.SelectedCases>): Boolean {
        val suiteId = pair.first
        return suiteId == suite.id
    }
}
