/*
 * Imports TestRail projects through the client and adds the suites, plans and runs generated for
 * each one to a shared import result. The settings must be TestRailImportSettings because they are
 * cast before the generator is built, and use closes the generator once all projects are done.
 * Projects are narrowed to one id when one is set, then imported in order while the import
 * lifetime is alive, each reporting through its own sub-progress. The result's name is computed
 * from the wrappers of the projects that were imported.
 */
package com.jetbrains.integrations.testrail.imports

import com.jetbrains.integrations.core.LOGGER
import com.jetbrains.integrations.core.ProgressListener
import com.jetbrains.integrations.core.imports.DefaultTestsImportResult
import com.jetbrains.integrations.core.imports.settings.ImportSettings
import com.jetbrains.integrations.core.subProgressFor
import com.jetbrains.integrations.testrail.TestRailClient
import com.jetbrains.integrations.testrail.imports.codegen.TsfElementsFactory
import com.jetbrains.integrations.testrail.imports.settings.TestRailImportSettings
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.test.assist.model.sessions.guided.controllers.AvailableTestExecutionStatusesProvider

private class ImportProjectsAction(
    private val service: TestRailImportService,
    private val settings: ImportSettings,
    private val statuses: AvailableTestExecutionStatusesProvider,
    private val progressListener: ProgressListener,
    private val importLifetime: Lifetime,
    private val importResult: DefaultTestsImportResult
) : TestRailClientRunner {
    override fun invoke(client: TestRailClient) {
        TsfElementsFactory(settings as TestRailImportSettings, statuses, service.cache).use { generator ->
            var projects = client.projects()

            // With a projectId set, only the matching project remains; an id that matches nothing
            // leaves an empty list, so nothing is imported.
            settings.projectId?.let { projectId -> projects = projects.filter { it.id == projectId } }

            // toList forces this lazy sequence while the generator is still open inside use.
            val allProjects = projects.asSequence()
                .mapIndexed { index, project ->
                    if (importLifetime.isAlive) {
                        // Each project gets a sub-progress for its index out of the project count,
                        // so five projects are reported as indexes 0 to 4 of 5.
                        client.importProject(
                            project,
                            progressListener = subProgressFor(progressListener, index, projects.size),
                            lifetime = importLifetime
                        ).also { projectWrapper ->
                            importResult.addSuite(generator.generateTestCaseSuitesFromProject(projectWrapper))
                            importResult.addPlans(generator.generateTestPlansFromProject(projectWrapper))
                            importResult.addRuns(generator.generateTestRunsFromProject(projectWrapper))
                        }
                    } else {
                        // Projects after cancellation become null and are dropped by
                        // filterNotNull, and the message is sent only once, at the last index:
                        // with 5 projects, at index 4.
                        if (index + 1 == projects.size) {
                            LOGGER.info("Cancelled.")
                            progressListener.progress { "Cancelled." }
                        }
                        null
                    }
                }
                .filterNotNull()
                .toList()

            importResult.name = generator.calculateName(allProjects)
        }
    }
}
