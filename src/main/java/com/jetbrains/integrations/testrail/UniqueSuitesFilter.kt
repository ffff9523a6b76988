/*
 * Predicate that keeps only suites whose id is contained in the given SuiteIds.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Suite
import com.jetbrains.integrations.testrail.model.SuiteIds

internal class UniqueSuitesFilter(private val suiteIds: SuiteIds) : (Suite) -> Boolean {
    override fun invoke(suite: Suite): Boolean =
            suiteIds.contains(suite.id)
}
