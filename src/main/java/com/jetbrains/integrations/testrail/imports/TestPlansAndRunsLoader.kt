/*
 * Collects a project's plans and runs from one client, each wrapped as a dynamic element with a
 * fixed type string. Requests for plans and for runs fail independently: each failure is logged
 * and yields an empty list.
 */
package com.jetbrains.integrations.testrail.imports

import com.jetbrains.integrations.core.TmsElement
import com.jetbrains.integrations.core.TmsProject
import com.jetbrains.integrations.testrail.TestRailClient
import com.jetbrains.integrations.testrail.model.TestRailProjectWrapper

// Loads the test plans and test runs of a project; a failing request yields an empty part
internal class TestPlansAndRunsLoader(private val tmsProject: TmsProject) :
    (TestRailClient) -> List<TmsElement> {
    override fun invoke(testRail: TestRailClient): List<TmsElement> {
        // This cast is outside both try blocks. A project that is not a TestRailProjectWrapper
        // throws ClassCastException to the caller instead of giving an empty result.
        val projectId: Int = (tmsProject as TestRailProjectWrapper).raw.id
        val testPlans = try {
            testRail.plansFromProject(projectId)
                .map {
                    DynamicTestPlan(it, it.name, "dynamicTestPlan", projectId)
                }
        } catch (e: Exception) {
            TestRailImportService.logger.error(e.message, e)
            listOf()
        }
        // Guarded separately from the plans request, so runs still load after plans fail, and the
        // reverse.
        val testRuns =
            try {
                testRail.runsFromProject(projectId)
                    .map {
                        DynamicTestRun(it, it.name, "dynamicTestRun", projectId)
                    }
            } catch (e: Exception) {
                TestRailImportService.logger.error(e.message, e)
                listOf()
            }
        // Plans come first, then runs. If both requests fail, the result is empty.
        return testPlans + testRuns
    }

}
