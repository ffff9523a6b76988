/*
 * Handles one test during a run import. It reports a progress step titled with the test and
 * resolves the assignee from the given project users. It then includes in the generated run a
 * result built from the project id, the test, its status resolved through the client, and the
 * assignee.
 */
package com.jetbrains.integrations.testrail.imports

import com.codepine.api.testrail.model.Run
import com.codepine.api.testrail.model.Test
import com.jetbrains.integrations.core.ImportedTestRun
import com.jetbrains.integrations.core.ProgressListener
import com.jetbrains.integrations.testrail.TestRailClient
import com.jetbrains.integrations.testrail.imports.codegen.TestRailTsfElementsFactory
import com.jetbrains.integrations.testrail.model.TestRailProjectWrapper

internal class RunTestCallback(
	private val generateTestRun: ImportedTestRun,
	private val importedProject: TestRailProjectWrapper,
	private val factory: TestRailTsfElementsFactory,
	private val testRailRun: Run,
	private val outer: RunImporter,
	private val client: TestRailClient,
	private val projectUsers: TestRailClient.ProjectUsers
) : (ProgressListener, Test) -> Unit {
	override fun invoke(testProgress: ProgressListener, test: Test) {
		testProgress.progress(0.1, TestTitleMessage(test))
		// The assignee is looked up in the ProjectUsers scope, so it depends on the users supplied
		// at construction.
		val assignedTo = with(projectUsers) { test.getAssignedTo() }
		generateTestRun.include(
			factory.createTestResult(
				importedProject.raw.id,
				test,
				with(client) { test.status },
				assignedTo
			)
		)
	}
}
