// Stand-in for the host IDE's API (guided session controllers): only what the integration uses.
package com.jetbrains.test.assist.model.sessions.guided.controllers

import com.jetbrains.test.processing.journaling.ExecutionEntryData
import com.jetbrains.tests.specification.dynamic.TestExecutionStatus

/** The same type as the specification model's provider. */
typealias AvailableTestExecutionStatusesProvider = com.jetbrains.tests.specification.dynamic.AvailableTestExecutionStatusesProvider

/** A journal entry's data for a test's execution status: the status and an optional summary. */
class TestExecutionStatusEntryData(
    val testExecutionStatus: TestExecutionStatus,
    val summaryMessage: String? = null,
) : ExecutionEntryData

/** True when this is the provider's default positive status (the same object or the same name). */
fun TestExecutionStatus.isPositive(provider: AvailableTestExecutionStatusesProvider): Boolean =
    provider.defaultForPositiveOutcome.let { this === it || name == it.name }

/** True when this is the provider's default negative status (the same object or the same name). */
fun TestExecutionStatus.isNegative(provider: AvailableTestExecutionStatusesProvider): Boolean =
    provider.defaultForNegativeOutcome.let { this === it || name == it.name }
