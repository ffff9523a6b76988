/*
 * Builds the request that adds a plan under the given id, named and set up from its PlanCreator.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.Request
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Plan

internal class PlanAddRequest(private val parent: PlanCreator, private val id: Int) : (TestRail) -> Request<Plan> {
    override fun invoke(testRail: TestRail): Request<Plan> =
            testRail.plans().add(id, Plan().setName(parent.planName).apply(parent.planInit))
}
