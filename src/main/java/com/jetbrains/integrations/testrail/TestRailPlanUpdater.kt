/*
 * Builds an update request for the plan captured at construction, against whichever client is
 * passed in.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Plan

class TestRailPlanUpdater(private val plan: Plan) : (TestRail) -> TestRail.Plans.Update {

    override fun invoke(client: TestRail) = client.plans().update(plan)
}
