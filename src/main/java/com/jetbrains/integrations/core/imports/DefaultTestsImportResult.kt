/*
 * Collects the suites, plans, runs and errors of one import in private lists that only grow, in
 * call order and with duplicates kept. Each list property returns a copy made when it is read, so
 * a list already handed out does not show later additions.
 */
package com.jetbrains.integrations.core.imports

import com.jetbrains.tests.specification.TestPlan
import com.jetbrains.tests.specification.TestRun
import com.jetbrains.tests.specification.TestSuite
import com.jetbrains.tests.specification.dynamic.AvailableTestExecutionStatusesProvider

/**
 * Import result that collects suites, plans, runs and errors in the order they are added.
 */
class DefaultTestsImportResult(
    override val statusProvider: AvailableTestExecutionStatusesProvider,
) : TestsImportResult {
    /**
     * Stays empty until a caller sets it; nothing here derives it from the imported content.
     */
    override var name: String = ""

    private val suiteList = ArrayList<TestSuite>()
    private val planList = ArrayList<TestPlan>()
    private val runList = ArrayList<TestRun>()
    private val errorList = ArrayList<Throwable>()

    override val suites: List<TestSuite>
        get() = suiteList.toList()
    override val plans: List<TestPlan>
        get() = planList.toList()
    override val runs: List<TestRun>
        get() = runList.toList()
    override val errors: List<Throwable>
        get() = errorList.toList()

    fun addSuite(suite: TestSuite) {
        suiteList += suite
    }

    fun addPlans(plans: Collection<TestPlan>) {
        planList += plans
    }

    fun addRun(run: TestRun) {
        runList += run
    }

    fun addRuns(runs: Collection<TestRun>) {
        runList += runs
    }

    /**
     * Records the error; it is not rethrown.
     */
    fun onError(error: Throwable) {
        errorList += error
    }
}
