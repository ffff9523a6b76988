/*
 * Builds the request that adds a run under the id supplied at call time, with the suite id already
 * set on it.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Run

private class RunAdder(private val suiteId: Int?,
                       private val initializer: (Run) -> Unit) : Function2<TestRail, Int, TestRail.Runs.Add> {
    override fun invoke(testRail: TestRail, id: Int) = with(testRail.runs()) {
        // The initializer runs after setSuiteId, so it can still change the suite, and a null
        // suiteId passes through unchanged.
        add(id, Run().setSuiteId(suiteId).also(initializer))
    }
}
