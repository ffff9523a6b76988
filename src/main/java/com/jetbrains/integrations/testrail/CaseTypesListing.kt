/*
 * Builds, but does not send, the request that lists case types for the TestRail client passed in.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRail

private object CaseTypesListing : Function1<TestRail, TestRail.CaseTypes.List> {
    override fun invoke(testRail: TestRail) = testRail.caseTypes().list()
}
