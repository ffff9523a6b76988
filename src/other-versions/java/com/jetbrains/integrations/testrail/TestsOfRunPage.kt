/*
 * Builds one page of the tests listing for the stored id: given a client, an offset and a limit,
 * it returns an unexecuted paged request.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.PageRequest
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Test

internal class TestsOfRunPage(
        private val id: Int
) : (TestRail, Int, Int) -> PageRequest<Test> {
    override fun invoke(testRail: TestRail, offset: Int, limit: Int): PageRequest<Test> {
        return testRail
                .tests()
                .list(id, offset, limit)
    }
}
