/*
 * Builds the TestRail request that lists result fields; it takes no arguments, so one shared
 * object serves every call.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.Request
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.ResultField

internal object ResultFieldsListRequest :(TestRail) -> Request<List<ResultField>> {
    override fun invoke(testRail: TestRail): Request<List<ResultField>> =
            testRail.resultFields().list()
}
