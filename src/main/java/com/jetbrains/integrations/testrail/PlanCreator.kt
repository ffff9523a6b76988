/*
 * Creates a plan under a given id by sending PlanAddRequest through the client's rate-limit
 * handling; the result may be null.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Plan

internal class PlanCreator(
        private val client: TestRailClient,
        val planName: String,
        val planInit: (Plan) -> Unit
) : (Int) -> Plan? {
    override fun invoke(id: Int): Plan? =
            client.executeHandlingRateLimit(requestBlock = PlanAddRequest(this, id))
}
