/*
 * Returns the client's case fields map unchanged, keyed by Int, as a function value.
 */
package com.jetbrains.integrations.testrail.imports

import com.codepine.api.testrail.model.CaseField
import com.jetbrains.integrations.testrail.TestRailClient

internal object CaseFieldsProvider : Function1<TestRailClient, Map<Int, CaseField>> {
    override fun invoke(testRail: TestRailClient): Map<Int, CaseField> = testRail.caseFields
}
