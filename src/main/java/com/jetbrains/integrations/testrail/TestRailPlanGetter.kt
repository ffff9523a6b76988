package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRail

/**
 * Extracts the plan with the specified id.
 *
 * @see Plans
 */
object TestRailPlanGetter : (TestRail, Int) -> TestRail.Plans.Get {

    /**
     * Returns the request unsent; the caller must execute it to fetch.
     */
    override fun invoke(client: TestRail, planId: Int) = client.plans().get(planId)
}
