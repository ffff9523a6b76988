/*
 * Wraps a TestRail API Project in TestRailProjectWrapper, so ProjectsLoader can map projects with
 * a plain function reference.
 */
package com.jetbrains.integrations.testrail.imports

import com.codepine.api.testrail.model.Project
import com.jetbrains.integrations.testrail.model.TestRailProjectWrapper

/**
 * Converts a [Project] to [TestRailProjectWrapper].
 */
internal object ProjectToWrapper : ((Project) -> TestRailProjectWrapper) {
    override fun invoke(project: Project): TestRailProjectWrapper = TestRailProjectWrapper(project)
}
