/*
 * Fetches a TestRail project's plans and runs through the client and wraps each one as a
 * descriptor that holds its name, project id and element id. Plans and runs are loaded in separate
 * steps, so a failure in one step still returns the other.
 */
package com.jetbrains.integrations.testrail.imports

import com.jetbrains.integrations.core.imports.TmsElement
import com.jetbrains.integrations.core.imports.TmsProjectDescriptor
import com.jetbrains.integrations.core.imports.TmsTestPlanDescriptor
import com.jetbrains.integrations.core.imports.TmsTestRunDescriptor
import com.jetbrains.integrations.testrail.TestRailClient
import com.jetbrains.integrations.testrail.model.TestRailProjectWrapper

private class PlansAndRunsLoader(
  private val projectDescriptor: TmsProjectDescriptor
) : (TestRailClient) -> List<TmsElement> {

  override fun invoke(client: TestRailClient): List<TmsElement> {
    // The cast is outside both try blocks, so a descriptor of any other type throws here instead
    // of giving an empty list.
    val projectId = (projectDescriptor as TestRailProjectWrapper).raw.id
    val testPlans: List<TmsElement> = try {
      client.plansFromProject(projectId).map { testPlan ->
        object : TmsTestPlanDescriptor {
          override val name: String = testPlan.name
          override val projectId: Int = projectId
          override val elementID: Int = testPlan.id
        }
      }
    } catch (e: Exception) {
      // Any exception while fetching plans is logged and turned into an empty list, so the runs
      // below are still loaded.
      TestRailImportService.logger.error(e.message, e)
      emptyList()
    }
    val testRuns: List<TmsElement> = try {
      client.runsFromProject(projectId).map { run ->
        object : TmsTestRunDescriptor {
          override val name: String = run.name
          override val projectId: Int = projectId
          override val elementID: Int = run.id
        }
      }
    } catch (e: Exception) {
      TestRailImportService.logger.error(e.message, e)
      emptyList()
    }

    // Plans come before runs; for example, two plans and three runs give five elements in that
    // order.
    return testPlans + testRuns
  }
}
