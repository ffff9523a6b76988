package com.jetbrains.integrations.core

import com.jetbrains.tests.specification.TestCase
import com.jetbrains.tests.specification.TestExecutionResult
import com.jetbrains.tests.specification.dynamic.TestExecutionAgent
import com.jetbrains.tests.specification.dynamic.TestExecutionStatus

open class ImportedTestExecutionResult constructor(
    override val elementID: Int,
    override val projectId: Int,
    title: String,
    status: TestExecutionStatus,
    agent: TestExecutionAgent,
    relatedTestCase: TestCase? = null,
) : TestExecutionResult(title, status, agent, relatedTestCase), TmsTestResult {

    /**
     * Fixed to the title given at construction, so the TmsElement name matches the base title.
     */
    override val name: String = title

    override fun newStatus(status: TestExecutionStatus): ImportedTestExecutionResult {
        // Returns a new instance rather than changing this one, and keeps the same element and
        // project IDs and the related test case.
        return ImportedTestExecutionResult(elementID, projectId, title, status, agent, relatedTestCase)
    }
}
