/*
 * Returns the cases for an id through the client's paging handling, with each page built by
 * CasesPageLambda.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Case

internal class CasesLambda(val client: TestRailClient, val suiteId: Int?,
                           val sectionId: Int?) : (Int) -> List<Case> {
    override fun invoke(id: Int): List<Case> = client.executeHandlingPaging { offset, limit ->
        CasesPageLambda(this@CasesLambda, id)(this, offset, limit)
    }
}
