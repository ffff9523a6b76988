/*
 * Collects the sections for the id given at call time, limited to the suite fixed at construction,
 * through the client's paging helper, which supplies each offset and limit.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Section

internal class SectionsInSuite(
        private val client: TestRailClient,
        private val suiteId: Int
) : (Int) -> List<Section> {
    override fun invoke(id: Int): List<Section> {
        return client.executeHandlingPaging { offset, limit ->
            sections().list(id, suiteId, offset, limit)
        }
    }
}
