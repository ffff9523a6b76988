/*
 * Builds one page request of cases for an id at the given offset and limit. It uses the outer
 * CasesLambda's suite and section ids and its client's case field values.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.PageRequest
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Case

internal class CasesPageLambda(private val outer: CasesLambda, private val id: Int)
                 : (TestRail, Int, Int) -> PageRequest<Case> {
    override fun invoke(tr: TestRail, offset: Int, limit: Int): PageRequest<Case> =
        tr.cases().list(id, outer.suiteId, outer.client.caseFieldsValues, offset, limit).sectionId(outer.sectionId)
}
