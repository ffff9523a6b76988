/*
 * The stored id is passed to suites().list rather than get, so it selects the owner whose suites
 * are listed, not a single suite.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.Request
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Suite

internal class SuitesRequest(
        private val id: Int
) : (TestRail) -> Request<List<Suite>> {
    override fun invoke(testRail: TestRail): Request<List<Suite>> {
        return testRail.suites().list(id)
    }
}
