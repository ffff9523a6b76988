/*
 * Builds, from the given client, a request that fetches one milestone by its id.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRail

object TestRailMilestoneGetter : (TestRail, Int) -> TestRail.Milestones.Get {

    override fun invoke(client: TestRail, milestoneId: Int) = client.milestones().get(milestoneId)
}
