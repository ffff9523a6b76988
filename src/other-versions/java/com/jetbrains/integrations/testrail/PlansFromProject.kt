/*
 * Lists all plans under the given id by handing PlansPageRequest to the client's paging helper,
 * which asks for pages by offset and limit.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Plan

internal class PlansFromProject(
        private val client: TestRailClient,
        val filters: Array<out TestRail.Plans.List.() -> TestRail.Plans.List>
) : (Int) -> List<Plan> {
    override fun invoke(id: Int): List<Plan> =
            client.executeHandlingPaging(PlansPageRequest(this, id))
}
