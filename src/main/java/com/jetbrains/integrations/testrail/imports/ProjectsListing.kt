package com.jetbrains.integrations.testrail.imports

import com.codepine.api.testrail.model.Project
import com.jetbrains.integrations.testrail.TestRailClient

private object ProjectsListing : (TestRailClient) -> List<Project> {
  /**
   * Returns only the client's projects that are not completed.
   */
  override fun invoke(client: TestRailClient) = client.allProjects({ it.isCompleted(false) })
}
