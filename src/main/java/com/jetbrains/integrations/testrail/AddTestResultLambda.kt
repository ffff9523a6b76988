/*
 * Adds the held result to a test id: AddTestResultRequestLambda makes the request, which runs
 * inside the client's rate-limit handling.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Result

internal class AddTestResultLambda(val client: TestRailClient, val result: Result)
                   : (Int) -> Result? {
    override fun invoke(tid: Int): Result? = client.executeHandlingRateLimit {
        AddTestResultRequestLambda(this@AddTestResultLambda, tid)(this)
    }
}
