/*
 * Wraps a TestRail add-result call as a function that builds the request for one test from an
 * AddTestResultLambda's result.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.Request
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Result

/**
 * tid is fixed at construction, so each instance always targets the same test, but outer's result
 * is read only when invoked.
 */
internal class AddTestResultRequestLambda(private val outer: AddTestResultLambda, private val tid: Int) : (TestRail) -> Request<Result> {
    /**
     * Sends outer.result for test tid along with outer.client.resultFields.
     */
    override fun invoke(testRail: TestRail): Request<Result> =
        testRail.results().add(tid, outer.result, outer.client.resultFields)
}
