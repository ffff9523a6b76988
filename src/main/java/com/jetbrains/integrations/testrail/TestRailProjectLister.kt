/*
 * Builds the request listing projects, then passes it through runMultiple with the filters fixed
 * at construction.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRail

/**
 * @see Projects
 */
class TestRailProjectLister(private val filters: Array<out (TestRail.Projects.List) -> TestRail.Projects.List>) :
        (TestRail) -> TestRail.Projects.List {

    override fun invoke(client: TestRail) = client.projects().list().runMultiple(*filters)
}
