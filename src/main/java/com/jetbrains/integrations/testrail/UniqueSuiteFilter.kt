/*
 * Keeps a suite only when SuiteIds.contains reports that its id is among the ids given.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Suite
import com.jetbrains.integrations.testrail.model.SuiteIds

private class UniqueSuiteFilter(private val suiteIds: SuiteIds) : Function1<Suite, Boolean> {
    override fun invoke(suite: Suite) = suiteIds.contains(suite.id)
}
