/*
 * Pairs a test case with its own id as key and the case as value.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Case

internal object CaseToIdPair : (Case) -> Pair<Int, Case> {
    override fun invoke(case: Case): Pair<Int, Case> =
            case.id to case
}
