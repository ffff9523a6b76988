/*
 * Builds the get request for one case by id, passing along the case field values held by the outer
 * CaseLambda's client.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.Request
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Case

internal class CaseRequestLambda(private val outer: CaseLambda, private val id: Int) : (TestRail) -> Request<Case> {
    override fun invoke(testRail: TestRail): Request<Case> =
        testRail.cases().get(id, outer.client.caseFieldsValues)
}
