/*
 * Builds the plan-list request for one project and hands it through runMultiple with the filters
 * given at construction.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRail

class TestRailPlansFromProjectLister(
    private val filters: Array<out (TestRail.Plans.List) -> TestRail.Plans.List>
) : (TestRail, Int) -> TestRail.Plans.List {

    override fun invoke(client: TestRail, projectId: Int): TestRail.Plans.List =
        client.plans().list(projectId).runMultiple(*filters)
}
