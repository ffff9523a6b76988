/*
 * Builds, without sending, the TestRail request that fetches one milestone by the id given at
 * construction.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.Request
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Milestone

internal class MilestoneGetRequest(private val id: Int) : (TestRail) -> Request<Milestone> {
    override fun invoke(testRail: TestRail): Request<Milestone> =
            testRail.milestones().get(id)
}
