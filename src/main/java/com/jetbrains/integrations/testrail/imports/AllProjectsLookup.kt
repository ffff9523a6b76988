package com.jetbrains.integrations.testrail.imports

import com.codepine.api.testrail.model.Project
import com.jetbrains.integrations.testrail.TestRailClient

// Loads all projects of the connection that are not completed
internal object AllProjectsLookup : (TestRailClient) -> List<Project> {
    /**
     * Completed projects are excluded by the filter passed to allProjects.
     */
    override fun invoke(testRail: TestRailClient): List<Project> = testRail.allProjects({ it.isCompleted(false) })
}
