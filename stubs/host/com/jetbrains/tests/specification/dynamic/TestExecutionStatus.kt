// Stand-in for the host IDE's API (test execution statuses): only what the integration uses.
package com.jetbrains.tests.specification.dynamic

/** A colour given as an RGB integer. */
data class StatusColor(val rgb: Int)

/** A status a test execution can have. */
interface TestExecutionStatus {
    val name: String
    val color: StatusColor
    val iconPath: String?
        get() = null
    val provider: AvailableTestExecutionStatusesProvider?
        get() = null
}

/** Who executed a test. */
interface TestExecutionAgent {
    val name: String
}

/** The statuses a test management system offers, with the defaults for a positive and a negative outcome. */
interface AvailableTestExecutionStatusesProvider {
    val availableStatuses: List<TestExecutionStatus>
    val defaultForPositiveOutcome: TestExecutionStatus
    val defaultForNegativeOutcome: TestExecutionStatus
    fun fromString(testExecutionStatus: String): TestExecutionStatus
}

/** True when this is the provider's default positive status (the same object or the same name). */
fun TestExecutionStatus.isPositive(provider: AvailableTestExecutionStatusesProvider): Boolean =
    provider.defaultForPositiveOutcome.let { this === it || name == it.name }
