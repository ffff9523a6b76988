/*
 * Applied to a TestRail client, builds an unexecuted request that fetches the single test whose id
 * was fixed at construction.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.Request
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Test

internal class TestRequest(
        private val id: Int
) : (TestRail) -> Request<Test> {
    override fun invoke(testRail: TestRail): Request<Test> {
        return testRail.tests().get(id)
    }
}
