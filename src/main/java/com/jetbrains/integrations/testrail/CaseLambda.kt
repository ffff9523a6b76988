/*
 * Fetches one case by id, with CaseRequestLambda building the request inside the client's
 * rate-limit handling.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Case

internal class CaseLambda(val client: TestRailClient) : (Int) -> Case? {
    override fun invoke(id: Int): Case? = client.executeHandlingRateLimit {
        CaseRequestLambda(this@CaseLambda, id)(this)
    }
}
