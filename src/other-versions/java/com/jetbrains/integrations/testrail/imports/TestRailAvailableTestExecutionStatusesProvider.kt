/*
 * Maps TestRail status names to `TestExecutionStatus`. "passed" and "failed" serve as the positive
 * and negative defaults, and any unknown name falls back, with a logged warning, to the first
 * status that is neither of them.
 */
package com.jetbrains.integrations.testrail.imports

import com.jetbrains.collections.toUnmodifiableList
import com.jetbrains.integrations.core.LOGGER
import com.jetbrains.test.assist.model.sessions.guided.controllers.AvailableTestExecutionStatusesProvider
import com.jetbrains.test.assist.model.sessions.guided.controllers.TestRailTestExecutionStatus
import com.jetbrains.tests.specification.dynamic.TestExecutionStatus

class TestRailAvailableTestExecutionStatusesProvider(private val statuses: Map<String, TestRailTestExecutionStatus>) : AvailableTestExecutionStatusesProvider {

    /**
     * Goes through `fromString`, so a missing "passed" key yields the fallback status instead of
     * null.
     */
    override val defaultForPositiveOutcome: TestExecutionStatus
        get() = fromString("passed")
    override val defaultForNegativeOutcome: TestExecutionStatus
        get() = fromString("failed")
    val availableStatuses: List<TestExecutionStatus>
        get() = statuses.values.let { it as? List<TestRailTestExecutionStatus> ?: it.toList() }.toUnmodifiableList()

    // Basically, a safe overridable "getOrElse"
    override fun fromString(testExecutionStatus: String): TestExecutionStatus =
        statuses.getOrElse(testExecutionStatus) {
            LOGGER.warn("Returning TestRail status \"$defaultUnknownStatus\" for the \"$testExecutionStatus\" key.")
            defaultUnknownStatus
        }

    private val defaultUnknownStatus: TestExecutionStatus
        get() = availableStatuses.first { (it != statuses["passed"]) && (it != statuses["failed"]) }
}
