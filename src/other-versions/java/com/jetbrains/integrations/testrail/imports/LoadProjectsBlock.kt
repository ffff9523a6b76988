/*
 * Lists the client's TestRail projects as descriptors in ascending id order; any exception is
 * logged as an error and yields an empty list.
 */
package com.jetbrains.integrations.testrail.imports

import com.jetbrains.integrations.core.imports.TmsProjectDescriptor
import com.jetbrains.integrations.testrail.TestRailClient
import com.jetbrains.integrations.testrail.model.TestRailProjectWrapper

internal object LoadProjectsBlock : (TestRailClient) -> List<TmsProjectDescriptor> {
  override fun invoke(withTestRail: TestRailClient): List<TmsProjectDescriptor> =
    try {
      withTestRail
        .projects()
        .asSequence()
        .sortedBy { it.id }
        .map { TestRailProjectWrapper(it) }
        .toList()
    } catch (e: Exception) {
      TestRailImportService.logger.error(e.message, e)
      // Callers see a failure the same as zero projects.
      emptyList()
    }
}
