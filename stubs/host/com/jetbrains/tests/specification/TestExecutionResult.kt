// Stand-in for the host IDE's API (test specification model): only what the integration uses.
package com.jetbrains.tests.specification

import com.jetbrains.tests.specification.dynamic.TestExecutionAgent
import com.jetbrains.tests.specification.dynamic.TestExecutionStatus

/** The outcome of executing a test: its title, status, the agent who ran it and the case, if known. */
open class TestExecutionResult(
    val title: String,
    val status: TestExecutionStatus,
    val agent: TestExecutionAgent,
    val relatedTestCase: TestCase? = null,
) : IdentifiableTestSpecificationElement(title, "testExecutionResult") {

    /** A new result with [status] and this result's other values, id and metadata; this one is unchanged. */
    open fun newStatus(status: TestExecutionStatus): TestExecutionResult =
        TestExecutionResult(title, status, agent, relatedTestCase).also { copy ->
            specificationId?.let { copy.id(it) }
            copy.meta(*metadata.toList().toTypedArray())
        }
}
