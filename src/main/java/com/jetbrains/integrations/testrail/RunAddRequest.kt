/*
 * Builds the request that adds a run under the given id, with suite and setup from its RunCreator.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.Request
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Run

internal class RunAddRequest(private val parent: RunCreator, private val id: Int) : (TestRail) -> Request<Run> {
    /**
     * runInit runs after setSuiteId, so it can change the suite id; a null suiteId is passed on as
     * is.
     */
    override fun invoke(testRail: TestRail): Request<Run> =
            testRail.runs().add(id, Run().setSuiteId(parent.suiteId).apply(parent.runInit))
}
