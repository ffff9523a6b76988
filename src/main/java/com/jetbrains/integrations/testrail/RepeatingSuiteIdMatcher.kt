/*
 * Matches selection pairs against a suite by id. SuiteImporter uses it to keep each case selection
 * that belongs to one suite.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Suite
import com.jetbrains.integrations.testrail.model.CaseIds

internal class RepeatingSuiteIdMatcher(private val suite: Suite) : Function1<Pair<Int, CaseIds.SelectedCases>, Boolean> {
    /**
     * Several pairs can share a suite id, and each one that matches is kept.
     */
    override fun invoke(pair: Pair<Int, CaseIds.SelectedCases>) = pair.first == suite.id
}
