/*
 * Imports one TestRail test run into importResult when invoked with a client. Runs of the
 * descriptor's project are filtered to the one whose id equals the descriptor's element id. For
 * each match with a resolvable project, two progress-tracked steps run in order. On a deep
 * refresh, the run's suite is first re-imported and added as a suite hierarchy. Then a run
 * hierarchy is built, each of the run's tests becomes a result included in it, and the run is
 * added to importResult.
 */
package com.jetbrains.integrations.testrail.imports

import com.jetbrains.integrations.core.ProgressListener
import com.jetbrains.integrations.core.forEachWithProgress
import com.jetbrains.integrations.core.imports.DefaultTestsImportResult
import com.jetbrains.integrations.core.imports.TmsTestRunDescriptor
import com.jetbrains.integrations.core.imports.settings.ImportSettings
import com.jetbrains.integrations.testrail.TestRailClient
import com.jetbrains.integrations.testrail.imports.codegen.TsfElementsFactory
import com.jetbrains.integrations.testrail.imports.settings.TestRailImportSettings
import com.jetbrains.integrations.testrail.model.TestRailProjectWrapper
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.test.assist.model.sessions.guided.controllers.AvailableTestExecutionStatusesProvider

internal class ImportRunBlock(
  private val service: TestRailImportService,
  private val settings: ImportSettings,
  private val statusProvider: AvailableTestExecutionStatusesProvider,
  private val testRunDescriptor: TmsTestRunDescriptor,
  private val progressListener: ProgressListener,
  private val importLifetime: Lifetime,
  private val deepRefresh: Boolean,
  private val importResult: DefaultTestsImportResult,
) : (TestRailClient) -> Unit {
  override fun invoke(withTestRail: TestRailClient) {
    // The casts require the TestRail-specific settings and cache types, otherwise
    // ClassCastException is thrown.
    val elementsFactory = TsfElementsFactory(settings as TestRailImportSettings, statusProvider, service.cache as TsfElementsCache)

    withTestRail.runsFromProject(testRunDescriptor.projectId)
      .filter { it.id == testRunDescriptor.elementID }
      .forEach { run ->
        withTestRail.getProject(run)?.let { project ->
          val importedProject = TestRailProjectWrapper(project)
          // Step 1 re-imports the run's suite on a deep refresh, step 2 imports the run's test results
          listOf(1, 2).forEachWithProgress(progressListener, importLifetime) { stepProgress, step ->
            when (step) {
              // Without deepRefresh this step adds nothing, so only the run hierarchy reaches
              // importResult.
              1 -> if (deepRefresh) {
                withTestRail.getSuite(run)?.let { suite ->
                  withTestRail.importSuite(suite, withTestRail.caseIds(run), stepProgress, importLifetime)
                    .let { importedSuite ->
                      importResult.addSuite(elementsFactory.generateTestSuiteHierarchy(importedProject, importedSuite))
                    }
                }
              }
              2 -> {
                stepProgress.progress { "Run ${run.name}" }
                val runHierarchy = elementsFactory.generateTestRun(importedProject, run)
                // Each test reports 0.1 progress on its own sub-listener before its assignee and
                // status are fetched from the client.
                withTestRail.getTests(run).forEachWithProgress(stepProgress, importLifetime) { testProgress, test ->
                  testProgress.progress(0.1) {
                    "Test: ${test.title}"
                  }
                  val result = elementsFactory.createTestResult(
                    importedProject,
                    test,
                    test.caseId,
                    withTestRail.getAssignedto(test),
                    withTestRail.getStatus(test)
                  )
                  runHierarchy.include(result)
                }
                // The run is added once, after every test has been included.
                importResult.addRun(runHierarchy)
              }
            }
          }
        }
      }
  }
}
