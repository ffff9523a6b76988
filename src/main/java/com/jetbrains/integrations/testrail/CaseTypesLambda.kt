/*
 * Produces the request that lists all case types; it is returned unsent, so the caller decides how
 * to run it.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.Request
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.CaseType

internal object CaseTypesLambda : (TestRail) -> Request<List<CaseType>> {
    override fun invoke(testRail: TestRail): Request<List<CaseType>> {
        return testRail.caseTypes().list()
    }
}
