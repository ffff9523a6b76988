/*
 * Builds, but does not send, the request that lists case fields for the TestRail client passed in.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRail

private object CaseFieldsListing : Function1<TestRail, TestRail.CaseFields.List> {
    override fun invoke(testRail: TestRail) = testRail.caseFields().list()
}
