/*
 * Builds a request listing the sections of the project with the given id.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRail

/**
 * @see Sections
 */
object TestRailSectionLister : (TestRail, Int) -> TestRail.Sections.List {

    override fun invoke(client: TestRail, projectId: Int) = client.sections().list(projectId)
}
