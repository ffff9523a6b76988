package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.Request
import com.codepine.api.testrail.TestRail

internal class ExecuteHandlingPagingLambda(private val request: Request<*>) : (TestRail) -> Request<*> {
    /**
     * Ignores testrail and always returns the request given at construction.
     */
    override fun invoke(testrail: TestRail): Request<*> {
        return request
    }
}
