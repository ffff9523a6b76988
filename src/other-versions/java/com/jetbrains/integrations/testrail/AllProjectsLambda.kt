/*
 * Builds one page request that lists projects at the given offset and limit, then passes it
 * through all stored filters with runMultiple.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.PageRequest
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Project

internal class AllProjectsLambda(private val filters: Array<(PageRequest<Project>) -> PageRequest<Project>>)
                      : (TestRail, Int, Int) -> PageRequest<Project> {
    override fun invoke(testRail: TestRail, offset: Int, limit: Int): PageRequest<Project> {
        return testRail.projects().list(offset, limit).runMultiple(*filters)
    }
}
