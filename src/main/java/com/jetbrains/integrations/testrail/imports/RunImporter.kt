/*
 * Imports one TestRail run into the shared import result, given a client. Project users are
 * fetched first, and without them nothing is imported. The importer then scans the project's runs
 * for the one matching the requested element id. For that run, the elements factory generates a
 * test run. Each test becomes a result carrying its status and assignee, with progress reported
 * per test and bounded by the import lifetime.
 */
package com.jetbrains.integrations.testrail.imports

import com.jetbrains.integrations.core.imports.DefaultTestsImportResult
import com.jetbrains.integrations.core.settings.IntegrationSettings
import com.jetbrains.integrations.core.ProgressListener
import com.jetbrains.integrations.core.TmsTestRun
import com.jetbrains.integrations.core.forEachWithProgress
import com.jetbrains.integrations.testrail.TestRailClient
import com.jetbrains.integrations.testrail.imports.codegen.TestRailTsfElementsFactory
import com.jetbrains.integrations.testrail.imports.settings.TestRailIntegrationSettings
import com.jetbrains.integrations.testrail.model.TestRailProjectWrapper
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.tests.specification.dynamic.AvailableTestExecutionStatusesProvider

internal class RunImporter(
    private val service: TestRailImportService,
    private val testRun: TmsTestRun,
    private val settings: IntegrationSettings,
    private val statusProvider: AvailableTestExecutionStatusesProvider,
    private val progressListener: ProgressListener,
    private val importLifetime: Lifetime,
    private val importResult: DefaultTestsImportResult
) : (TestRailClient) -> Unit {
    override fun invoke(testRail: TestRailClient) {
        // Users are loaded once, before the loop, so every assignee lookup reuses them.
        val projectUsers = testRail.users(testRun.projectId) ?: return
        val testRailTsfFactory = TestRailTsfElementsFactory(
            settings as TestRailIntegrationSettings, statusProvider, service.cache
        )
        for (testRailRun in testRail.runsFromProject(testRun.projectId)) {
            if (testRailRun.id != testRun.elementID) continue

            // A run whose project cannot be resolved is skipped.
            val project = with(testRail) { testRailRun.project } ?: continue
            val importedProject = TestRailProjectWrapper(project)

            progressListener.progress {
                "Run ${testRailRun.name}"
            }

            val generateTestRun = testRailTsfFactory.generateTestRun(importedProject, testRailRun)
            with(testRail) { testRailRun.tests }.forEachWithProgress(
                progressListener,
                importLifetime
            ) { testProgress, test ->
                testProgress.progress(0.1) { "Test: ${test.title}" }

                val assignedTo = with(projectUsers) { test.getAssignedTo() }
                generateTestRun.include(
                    testRailTsfFactory.createTestResult(
                        importedProject.raw.id,
                        test,
                        with(testRail) { test.status },
                        assignedTo
                    )
                )
            }

            // The run is added only after all its tests have been included.
            importResult.addRun(generateTestRun)
        }
    }
}
