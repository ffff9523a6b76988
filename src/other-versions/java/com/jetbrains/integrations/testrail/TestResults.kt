/*
 * Collects the results for a test id through the client's paging helper, and passes the client's
 * resultFields with every page request.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Result

internal class TestResults (private val client: TestRailClient
) : (Int) -> List<Result> {
    override fun invoke(tid: Int): List<Result> {
        return client.executeHandlingPaging { offset, limit ->
            results()
                    .list(tid, client.resultFields, offset, limit)
        }
    }
}
