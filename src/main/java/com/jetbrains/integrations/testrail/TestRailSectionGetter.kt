/*
 * Builds a request fetching one section by its id from the given client.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRail

object TestRailSectionGetter : (TestRail, Int) -> TestRail.Sections.Get {

    override fun invoke(client: TestRail, sectionId: Int): TestRail.Sections.Get =
        client.sections().get(sectionId)
}
