/*
 * Builds a request for one project by its id, using the client passed on each call.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRail

/**
 * @see Projects
 */
object TestRailProjectGetter : (TestRail, Int) -> TestRail.Projects.Get {

    override fun invoke(client: TestRail, projectId: Int) = client.projects().get(projectId)
}
