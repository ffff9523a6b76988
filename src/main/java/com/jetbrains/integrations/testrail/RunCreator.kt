/*
 * Creates a run under a given id by sending RunAddRequest through the client's rate-limit
 * handling; the result may be null.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Run

internal class RunCreator(
        private val client: TestRailClient,
        val suiteId: Int?,
        val runInit: (Run) -> Unit
) : (Int) -> Run? {
    override fun invoke(id: Int): Run? =
            client.executeHandlingRateLimit(requestBlock = RunAddRequest(this, id))
}
