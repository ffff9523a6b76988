/*
 * Builds, without sending, the TestRail request that fetches one project by the id given at
 * construction.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.Request
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Project

internal class ProjectGetRequest(private val id: Int) : (TestRail) -> Request<Project> {
    override fun invoke(testRail: TestRail): Request<Project> =
            testRail.projects().get(id)
}
