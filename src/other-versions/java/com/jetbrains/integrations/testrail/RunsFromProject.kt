/*
 * Collects a project's runs through the client's paging helper, which hands each call an offset
 * and limit. Every page request gets the constructor's filters, applied by runMultiple.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.PageRequest
import com.codepine.api.testrail.model.Run

internal class RunsFromProject(
        private val client: TestRailClient,
        private vararg val filters: PageRequest<Run>.() -> PageRequest<Run>
) : (Int) -> List<Run> {
    override fun invoke(id: Int): List<Run> {
        return client.executeHandlingPaging { offset, limit ->
            runs()
                    .list(id, offset, limit)
                    .runMultiple(*filters)
        }
    }
}
