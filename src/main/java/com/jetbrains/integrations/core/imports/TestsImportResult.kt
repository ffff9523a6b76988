package com.jetbrains.integrations.core.imports

import com.jetbrains.tests.specification.TestPlan
import com.jetbrains.tests.specification.TestRun
import com.jetbrains.tests.specification.TestSuite
import com.jetbrains.tests.specification.dynamic.AvailableTestExecutionStatusesProvider

/**
 * What an import brought in, with the statuses it used and the errors met on the way.
 */
interface TestsImportResult {
    val name: String
    val statusProvider: AvailableTestExecutionStatusesProvider
    val suites: List<TestSuite>
    val plans: List<TestPlan>
    val runs: List<TestRun>
    val errors: List<Throwable>
}
