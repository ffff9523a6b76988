/*
 * Builds the run-list request for one project id and feeds it to runMultiple with the filters
 * stored at construction.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRail

class TestRailRunsFromProjectLister(
    private val filters: Array<out (TestRail.Runs.List) -> TestRail.Runs.List>
) : (TestRail, Int) -> TestRail.Runs.List {

    override fun invoke(client: TestRail, projectId: Int): TestRail.Runs.List =
        client.runs().list(projectId).runMultiple(*filters)
}
