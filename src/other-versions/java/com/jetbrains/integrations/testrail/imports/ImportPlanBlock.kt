/*
 * Imports one TestRail test plan into importResult when invoked with a client. Plans of the
 * descriptor's project are filtered to the one whose id equals the descriptor's element id. For
 * each match, its project is resolved and the plan's entries are turned into suite selections with
 * case ids. A TsfElementsFactory then turns the imported suites into hierarchies that are added to
 * importResult. The listener and lifetime are passed into the client's import calls.
 */
package com.jetbrains.integrations.testrail.imports

import com.jetbrains.integrations.core.ProgressListener
import com.jetbrains.integrations.core.imports.DefaultTestsImportResult
import com.jetbrains.integrations.core.imports.TmsTestPlanDescriptor
import com.jetbrains.integrations.core.imports.settings.ImportSettings
import com.jetbrains.integrations.testrail.TestRailClient
import com.jetbrains.integrations.testrail.imports.codegen.TsfElementsFactory
import com.jetbrains.integrations.testrail.imports.settings.TestRailImportSettings
import com.jetbrains.integrations.testrail.model.SuiteIds
import com.jetbrains.integrations.testrail.model.TestRailProjectWrapper
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.test.assist.model.sessions.guided.controllers.AvailableTestExecutionStatusesProvider

internal class ImportPlanBlock(
  private val service: TestRailImportService,
  private val settings: ImportSettings,
  private val statusProvider: AvailableTestExecutionStatusesProvider,
  private val testPlanDescriptor: TmsTestPlanDescriptor,
  private val progressListener: ProgressListener,
  private val importLifetime: Lifetime,
  private val importResult: DefaultTestsImportResult,
) : (TestRailClient) -> Unit {
  override fun invoke(withTestRail: TestRailClient) {
    // Both casts require the TestRail-specific settings and cache types; any other type throws
    // ClassCastException here.
    val elementsFactory = TsfElementsFactory(settings as TestRailImportSettings, statusProvider, service.cache as TsfElementsCache)
    withTestRail.plansFromProject(testPlanDescriptor.projectId)
      .filter { it.id == testPlanDescriptor.elementID }
      .forEach { plan ->
        withTestRail.getProject(plan)?.let { project ->
          val importedProject = TestRailProjectWrapper(project)
          // Each entry expands to zero or more selections; null mapper results are dropped and the
          // rest are sorted by SuiteIdsComparator.
          val suiteIdsWithCaseIds = withTestRail.entries(plan)
            .asSequence()
            .flatMap(::SuiteIdsWithCaseIds)
            .map(PlanSuiteMapper(plan, elementsFactory, progressListener, withTestRail))
            .filterNotNull()
            .sortedWith(SuiteIdsComparator())
            .toList()
          // One selection imports only that suite with its case ids; two or more go through a
          // single importProject call restricted to those suites; none adds nothing.
          when (suiteIdsWithCaseIds.size) {
            0 -> Unit
            1 -> suiteIdsWithCaseIds.first().let { (suiteId, caseIds) ->
              withTestRail.suite(suiteId)?.let { suite ->
                val importedSuite = withTestRail.importSuite(suite, caseIds, progressListener, importLifetime)
                importResult.addSuite(elementsFactory.generateTestSuiteHierarchy(importedProject, importedSuite))
              }
            }
            else -> {
              val suites = withTestRail.importProject(
                importedProject.raw,
                SuiteIds.SelectedSuites(suiteIdsWithCaseIds),
                progressListener,
                importLifetime,
              ).suites.map {
                elementsFactory.generateTestSuiteHierarchy(importedProject, it)
              }
              suites.forEach {
                importResult.addSuite(it)
              }
            }
          }
        }
      }
  }
}
