/*
 * Builds a request listing the tests of the run with the given id.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRail

object TestRailTestsOfRunLister : (TestRail, Int) -> TestRail.Tests.List {

    override fun invoke(client: TestRail, runId: Int) = client.tests().list(runId)
}
