/*
 * Loads every project through the client, sorts them by name and wraps each as a TmsProject.
 */
package com.jetbrains.integrations.testrail.imports

import com.jetbrains.integrations.core.TmsProject
import com.jetbrains.integrations.testrail.TestRailClient

/**
 * Loads all TestRail projects; returns an empty list if loading fails.
 */
internal object ProjectsLoader : (TestRailClient) -> List<TmsProject> {
    override fun invoke(testRail: TestRailClient): List<TmsProject> {
        try {
            return testRail.allProjects().asSequence().sortedBy { it.name }
                .map(ProjectToWrapper).toList()
        } catch (e: Exception) {
            // Any exception, runtime ones included, is logged with its stack trace before the code
            // falls through.
            TestRailImportService.logger.error(e.message, e)
        }
        return emptyList()
    }
}
