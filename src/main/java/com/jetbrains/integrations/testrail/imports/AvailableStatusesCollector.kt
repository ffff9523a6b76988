/*
 * Copies every status the client reports into the caller's map, wrapping each as a
 * TestRailTestExecutionStatus keyed by its name.
 */
package com.jetbrains.integrations.testrail.imports

import com.jetbrains.integrations.testrail.TestRailClient
import com.jetbrains.test.assist.model.sessions.guided.controllers.TestRailTestExecutionStatus

internal class AvailableStatusesCollector(
    private val testStatuses: MutableMap<String, TestRailTestExecutionStatus>,
) : Function1<TestRailClient, Unit> {
    override fun invoke(
        testRail: TestRailClient,
    ) {
        val statuses = testRail
            .statuses
            .values
            .asSequence()
            .map(::TestRailTestExecutionStatus)
        statuses.forEach {
            // A status with an already present name overwrites that entry, and entries under other
            // names are kept.
            testStatuses[it.name] = it
        }
    }
}
