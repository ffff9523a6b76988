/*
 * Builds, without sending, the TestRail request that fetches one plan by the id given at
 * construction.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.Request
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Plan

internal class PlanGetRequest(private val id: Int) : (TestRail) -> Request<Plan> {
    override fun invoke(testRail: TestRail): Request<Plan> =
            testRail.plans().get(id)
}
