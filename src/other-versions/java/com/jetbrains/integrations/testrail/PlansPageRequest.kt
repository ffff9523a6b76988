/*
 * Builds the request for one page of plans under the given id at the given offset and limit, then
 * applies every filter the parent PlansFromProject holds.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.PageRequest
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Plan

internal class PlansPageRequest(private val parent: PlansFromProject, private val id: Int) : (TestRail, Int, Int) -> PageRequest<Plan> {
    /**
     * The filters are spread into runMultiple for each page request.
     */
    override fun invoke(testRail: TestRail, offset: Int, limit: Int): PageRequest<Plan> =
            testRail.plans().list(id, offset, limit).runMultiple(*parent.filters)
}
