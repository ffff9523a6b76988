/*
 * Fills a caller-owned mutable map with execution statuses built from the client's statuses, keyed
 * by each built status's name.
 */
package com.jetbrains.integrations.testrail.imports

import com.jetbrains.integrations.testrail.TestRailClient
import com.jetbrains.test.assist.model.sessions.guided.controllers.TestRailTestExecutionStatus

private class StatusesCollector(
    private val testStatuses: MutableMap<String, TestRailTestExecutionStatus>
) : (TestRailClient) -> Unit {
    override fun invoke(client: TestRailClient) {
        client.statuses.values.asSequence()
            .map { TestRailTestExecutionStatus(it) }
            .forEach { status -> testStatuses[status.name] = status }
    }
}
