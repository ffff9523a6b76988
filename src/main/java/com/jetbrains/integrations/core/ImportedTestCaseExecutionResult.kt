package com.jetbrains.integrations.core

import com.jetbrains.tests.specification.TestCase
import com.jetbrains.tests.specification.dynamic.TestExecutionAgent
import com.jetbrains.tests.specification.dynamic.TestExecutionStatus

/**
 * Imported result of a known test case: titled after the case, which is its related test case.
 */
class ImportedTestCaseExecutionResult(
    elementID: Int,
    projectId: Int,
    val testCase: TestCase,
    status: TestExecutionStatus,
    agent: TestExecutionAgent,
) : ImportedTestExecutionResult(elementID, projectId, testCase.title, status, agent, relatedTestCase = testCase) {

    /**
     * A new result with [status] that keeps the element and project IDs, the case and the agent.
     */
    override fun newStatus(status: TestExecutionStatus): ImportedTestCaseExecutionResult =
        ImportedTestCaseExecutionResult(elementID, projectId, testCase, status, agent)
}
