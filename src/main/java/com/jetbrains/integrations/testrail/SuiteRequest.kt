/*
 * Applied to a TestRail client, builds an unexecuted request that fetches the one suite whose id
 * was fixed at construction.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.Request
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Suite

internal class SuiteRequest(
        private val id: Int
) : (TestRail) -> Request<Suite> {
    override fun invoke(testRail: TestRail): Request<Suite> {
        return testRail.suites().get(id)
    }
}
