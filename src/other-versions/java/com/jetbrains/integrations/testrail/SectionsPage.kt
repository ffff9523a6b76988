/*
 * Builds one page of a section listing: given a TestRail client, an offset and a limit, it returns
 * an unexecuted paged request for the stored id.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.PageRequest
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Section

internal class SectionsPage(
        private val id: Int
) : (TestRail, Int, Int) -> PageRequest<Section> {
    override fun invoke(testRail: TestRail, offset: Int, limit: Int): PageRequest<Section> {
        return testRail
                .sections()
                .list(id, offset, limit)
    }
}
