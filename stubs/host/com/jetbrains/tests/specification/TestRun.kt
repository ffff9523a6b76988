// Stand-in for the host IDE's API (test specification model): only what the integration uses.
package com.jetbrains.tests.specification

/** The counts of a run's tests per outcome. */
data class TestRunProgressSummary(
    val untested: Int,
    val passed: Int,
    val failed: Int,
    val retest: Int,
    val blocked: Int,
) {
    companion object {
        val zero = TestRunProgressSummary(0, 0, 0, 0, 0)
    }
}

/** A test run: a title, a description, a progress summary and the results included in it. */
open class TestRun(
    val title: String,
    val description: String = "",
    val progressSummary: TestRunProgressSummary = TestRunProgressSummary.zero,
) : IdentifiableTestSpecificationElement(title, "testRun") {

    private val results = ArrayList<TestExecutionResult>()

    /** The results given to [include], in order. */
    val tests: List<TestExecutionResult>
        get() = results.toList()

    fun include(result: TestExecutionResult) {
        results += result
    }
}
