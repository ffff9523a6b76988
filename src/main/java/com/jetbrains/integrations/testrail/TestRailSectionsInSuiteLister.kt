package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRail

/**
 * Lists the sections of a project that belong to the given suite.
 */
class TestRailSectionsInSuiteLister(private val suiteId: Int?) : (TestRail, Int) -> TestRail.Sections.List {

    /**
     * A null suiteId passes construction but throws NullPointerException here.
     */
    override fun invoke(client: TestRail, projectId: Int) = client.sections().list(projectId, suiteId!!)
}
