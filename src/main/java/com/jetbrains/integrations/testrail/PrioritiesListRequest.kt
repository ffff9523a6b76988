/*
 * Builds the TestRail request that lists priorities; it takes no arguments, so one shared object
 * serves every call.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.Request
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Priority

internal object PrioritiesListRequest : (TestRail) -> Request<List<Priority>> {
    override fun invoke(testRail: TestRail): Request<List<Priority>> =
            testRail.priorities().list()
}
