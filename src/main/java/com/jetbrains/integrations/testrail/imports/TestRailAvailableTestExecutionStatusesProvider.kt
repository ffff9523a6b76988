/*
 * Serves a map of TestRail status keys to status objects as the list of available test execution
 * statuses. Construction links each status back to this provider. The positive and negative
 * defaults resolve the keys "passed" and "failed" through fromString. Any key missing from the map
 * logs a warning and falls back to the first status that is neither passed nor failed.
 */
package com.jetbrains.integrations.testrail.imports

import com.jetbrains.collections.toUnmodifiableList
import com.jetbrains.integrations.core.LOGGER
import com.jetbrains.test.assist.model.sessions.guided.controllers.TestRailTestExecutionStatus
import com.jetbrains.tests.specification.dynamic.AvailableTestExecutionStatusesProvider
import com.jetbrains.tests.specification.dynamic.TestExecutionStatus

class TestRailAvailableTestExecutionStatusesProvider(private val statuses: Map<String, TestRailTestExecutionStatus>) : AvailableTestExecutionStatusesProvider {

	/**
	 * Runs at construction, so each status already refers to this provider before any lookup.
	 */
	init {
		for (status in statuses.values)
			status.provider = this
	}

	override val availableStatuses: List<TestExecutionStatus>
		get() = statuses.values.toUnmodifiableList()

	/**
	 * Recomputed on every access. With passed, failed and blocked in that map order, this returns
	 * blocked; if only those two exist, first throws NoSuchElementException.
	 */
	private val defaultUnknownStatus: TestExecutionStatus
		get() = availableStatuses.first { it != statuses["passed"] && it != statuses["failed"] }

	/**
	 * If the map has no "passed" key, this also falls back to the unknown default.
	 */
	override val defaultForPositiveOutcome: TestExecutionStatus
		get() = fromString("passed")

	override val defaultForNegativeOutcome: TestExecutionStatus
		get() = fromString("failed")

	override fun fromString(testExecutionStatus: String): TestExecutionStatus = statuses[testExecutionStatus] ?: run {
		LOGGER.warn("Returning TestRail status \"$defaultUnknownStatus\" for the \"$testExecutionStatus\" key.")
		defaultUnknownStatus
	}
}
