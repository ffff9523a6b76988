/*
 * A stateless singleton that, applied to a TestRail client, builds a request listing statuses;
 * nothing is fetched until that request is executed.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.Request
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Status

internal object StatusesRequest : (TestRail) -> Request<List<Status>> {
    override fun invoke(testRail: TestRail): Request<List<Status>> {
        return testRail.statuses().list()
    }
}
