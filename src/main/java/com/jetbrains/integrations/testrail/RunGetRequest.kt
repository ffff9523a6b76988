/*
 * Builds, without sending, the TestRail request that fetches one run by the id given at
 * construction.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.Request
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Run

internal class RunGetRequest(private val id: Int) : (TestRail) -> Request<Run> {
    override fun invoke(testRail: TestRail): Request<Run> =
            testRail.runs().get(id)
}
