/*
 * Imports TestRail projects into the shared import result. It lists the client's projects, keeps
 * the one matching the configured project id (or all when none is set), imports each with its own
 * progress slice, and passes each imported project to a TSF elements factory that generates
 * suites, plans and runs. Cancellation through the lifetime or the listener is checked before each
 * project. The factory stays open for the whole block and finally derives the result name from the
 * projects actually imported.
 */
package com.jetbrains.integrations.testrail.imports

import com.codepine.api.testrail.model.Project
import com.jetbrains.integrations.core.LOGGER
import com.jetbrains.integrations.core.ProgressListener
import com.jetbrains.integrations.core.imports.DefaultTestsImportResult
import com.jetbrains.integrations.core.settings.IntegrationSettings
import com.jetbrains.integrations.core.subProgressFor
import com.jetbrains.integrations.testrail.TestRailClient
import com.jetbrains.integrations.testrail.imports.codegen.TestRailTsfElementsFactory
import com.jetbrains.integrations.testrail.imports.settings.TestRailIntegrationSettings
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.tests.specification.dynamic.AvailableTestExecutionStatusesProvider

internal class TestRailImportBlock(
    private val service: TestRailImportService,
    private val settings: IntegrationSettings,
    private val statuses: AvailableTestExecutionStatusesProvider,
    private val progressListener: ProgressListener,
    private val importLifetime: Lifetime,
    private val importResult: DefaultTestsImportResult,
) : Function1<TestRailClient, Unit> {
    override fun invoke(testRail: TestRailClient) {
        // use closes the generator even if a project import throws. In that case the name is never
        // set.
        TestRailTsfElementsFactory(
            settings as TestRailIntegrationSettings,
            statuses,
            service.cache,
        ).use { generator ->
            val projects = testRail
                .allProjects()
                .filter { project: Project ->
                    val projectId = settings.projectId
                    // A null projectId means no filter, so every project is kept.
                    projectId == null || project.id == projectId
                }
            // The sequence is lazy, so projects are imported one at a time only when toList drives
            // it.
            val allProjects = projects
                .asSequence()
                .mapIndexed { index, item ->
                    // Once cancelled, remaining projects are skipped and the cancellation is reported after the last one
                    if (!importLifetime.isAlive || progressListener.isCanceled) {
                        // Only the last index logs. With 3 projects cancelled at index 0, indexes
                        // 0 to 2 all yield null and the message is emitted once, at index 2.
                        if (index + 1 == projects.size) {
                            LOGGER.info("Cancelled.")
                            progressListener.progress { "Cancelled." }
                        }
                        null
                    } else {
                        // The sub-listener is built from this project's position and the filtered
                        // project count.
                        val listener = progressListener.subProgressFor(index, projects.size)
                        testRail
                            .importProject(
                                projectToImport = item,
                                progressListener = listener,
                                importLifetime = importLifetime,
                            )
                            .also { wrapper ->
                                importResult
                                    .addSuite(
                                        generator
                                            .generateTestCaseSuitesFromProject(wrapper),
                                    )
                                importResult.addPlans(generator.generateTestPlansFromProject(wrapper))
                                importResult.addRuns(generator.generateTestRunsFromProject(wrapper))
                            }
                    }
                }
                .filterNotNull()
                .toList()
            // Cancelled projects were dropped as nulls, so the name is computed only from imported
            // projects, after toList has consumed the whole sequence.
            importResult.name = generator.calculateName(allProjects)
        }
    }
}
