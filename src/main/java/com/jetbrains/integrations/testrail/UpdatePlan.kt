/*
 * Holds a plan and, applied to a TestRail client, builds an update request carrying that plan
 * object; the update takes effect only once the request is executed.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.Request
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Plan

internal class UpdatePlan(
        private val plan: Plan
) : (TestRail) -> Request<Plan> {
    override fun invoke(testRail: TestRail): Request<Plan> {
        return testRail
                .plans()
                .update(plan)
    }
}
