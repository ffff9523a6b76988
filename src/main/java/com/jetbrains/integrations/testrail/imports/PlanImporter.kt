/*
 * Imports one TestRail plan into the shared import result, given a client. It scans the project's
 * plans for the one whose id matches the requested element. From that plan it collects the suite
 * id and case ids of each entry run, and sorts these pairs by suite id. One pair leads to a single
 * suite import. Several pairs lead to a project import limited to those suites. Each imported
 * suite becomes a test-suite hierarchy through the elements factory and is added to the result.
 */
package com.jetbrains.integrations.testrail.imports

import com.jetbrains.integrations.core.imports.DefaultTestsImportResult
import com.jetbrains.integrations.core.settings.IntegrationSettings
import com.jetbrains.integrations.core.ProgressListener
import com.jetbrains.integrations.core.TmsTestPlan
import com.jetbrains.integrations.testrail.TestRailClient
import com.jetbrains.integrations.testrail.imports.codegen.TestRailTsfElementsFactory
import com.jetbrains.integrations.testrail.imports.settings.TestRailIntegrationSettings
import com.jetbrains.integrations.testrail.model.CaseIds
import com.jetbrains.integrations.testrail.model.SuiteIds
import com.jetbrains.integrations.testrail.model.TestRailProjectWrapper
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.tests.specification.dynamic.AvailableTestExecutionStatusesProvider

internal class PlanImporter(
    private val service: TestRailImportService,
    private val settings: IntegrationSettings,
    private val statusProvider: AvailableTestExecutionStatusesProvider,
    private val testPlan: TmsTestPlan,
    private val progressListener: ProgressListener,
    private val importLifetime: Lifetime,
    private val importResult: DefaultTestsImportResult
) : (TestRailClient) -> Unit {
    override fun invoke(testRail: TestRailClient) {
        // The cast throws ClassCastException when the settings are not TestRail settings.
        val testRailTsfFactory = TestRailTsfElementsFactory(
            settings as TestRailIntegrationSettings, statusProvider, service.cache
        )
        for (plan in testRail.plansFromProject(testPlan.projectId)) {
            if (plan.id != testPlan.elementID) continue

            // A plan whose project cannot be resolved is skipped.
            val project = with(testRail) { plan.project } ?: continue
            val importedProject = TestRailProjectWrapper(project)
            // EntryRunsSequence flattens each plan entry into its runs. A run without a suite maps
            // to null, and filterNotNull drops it. The caseIds list below only feeds the duplicate
            // check, while the pair takes its cases from entryRun.caseIds().
            val suitesWithCases = with(testRail) { plan.entries() }.asSequence().flatMap(EntryRunsSequence).map { entryRun ->
                val suite = with(testRail) { entryRun.suite }
                if (suite == null) {
                    TestRailImportService.logger.warn("Missing suite for entry ${entryRun.id}")
                    return@map null
                }

                val caseIds = with(testRail) { entryRun.tests }.map { it.caseId }
                if (caseIds == null) {
                    TestRailImportService.logger.warn("Missing cases for entry ${entryRun.id}")
                    return@map null
                }

                // Duplicates are only logged, never removed: for [5, 7, 5] the list size is 3 but
                // the set size is 2, so a warning is written and the import goes on.
                if (caseIds.size != caseIds.toSet().size) {
                    TestRailImportService.logger.warn("There are duplicates in caseIds: $caseIds")
                }

                suite.id to with(testRail) { entryRun.caseIds() }
            }.filterNotNull().sortedWith(compareBy { (suiteId, _) -> suiteId }).toList()

            // With zero pairs, nothing is added for this plan.
            when (suitesWithCases.size) {
                0 -> {
                }

                1 -> {
                    val (suiteId, cases) = suitesWithCases.first()
                    // If the suite cannot be fetched by id, the rest of this plan is skipped.
                    val suite = testRail.suite(suiteId) ?: continue
                    val importedSuite = testRail.importSuite(
                        suite,
                        cases,
                        progressListener,
                        importLifetime
                    )
                    val testSuite = testRailTsfFactory.generateTestSuiteHierarchy(
                        importedProject,
                        importedSuite
                    )

                    importResult.addSuite(testSuite)
                }

                else -> {
                    // Several suites are imported in one project call restricted to the selected
                    // suite ids, and each returned suite gets its own hierarchy.
                    val projectWithSuites = testRail.importProject(
                        importedProject.raw,
                        SuiteIds.SelectedSuites(suitesWithCases),
                        progressListener,
                        importLifetime
                    )

                    projectWithSuites.suites.map {
                        testRailTsfFactory.generateTestSuiteHierarchy(
                            importedProject,
                            it
                        )
                    }.forEach { importResult.addSuite(it) }
                }
            }
        }
    }
}
