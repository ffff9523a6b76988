/*
 * Adds element and project IDs to a test run and uses its title as the element name.
 */
package com.jetbrains.integrations.core

import com.jetbrains.tests.specification.TestRun
import com.jetbrains.tests.specification.TestRunProgressSummary

class ImportedTestRun(
    override val elementID: Int,
    override val projectId: Int,
    title: String,
    description: String = "",
    progressSummary: TestRunProgressSummary = TestRunProgressSummary.zero,
) : TestRun(title, description, progressSummary), TmsTestRun {
    override val name: String = title

    /**
     * Filtered again on each read, keeping only tests of the imported result type.
     */
    val importedTests: List<ImportedTestExecutionResult>
        get() = tests.filterIsInstance<ImportedTestExecutionResult>()
}
