/*
 * Produces the request that lists all case fields; it is returned unsent, so the caller decides
 * how to run it.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.Request
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.CaseField

internal object CaseFieldsLambda : (TestRail) -> Request<List<CaseField>> {
    override fun invoke(testRail: TestRail): Request<List<CaseField>> {
        return testRail.caseFields().list()
    }
}
