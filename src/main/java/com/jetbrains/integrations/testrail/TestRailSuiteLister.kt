/*
 * Builds a request listing the suites of the project with the given id.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRail

/**
 * @see Suites
 */
object TestRailSuiteLister : (TestRail, Int) -> TestRail.Suites.List {

    override fun invoke(client: TestRail, projectId: Int) = client.suites().list(projectId)
}
