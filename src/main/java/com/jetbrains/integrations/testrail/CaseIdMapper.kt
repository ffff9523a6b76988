/*
 * Turns a fetched test into a CaseIdExt that pairs the test's case id with its own test id.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Test
import com.jetbrains.integrations.testrail.model.CaseIdExt

private object CaseIdMapper : Function1<Test, CaseIdExt> {
    override fun invoke(test: Test) = CaseIdExt(test.caseId, test.id)
}
