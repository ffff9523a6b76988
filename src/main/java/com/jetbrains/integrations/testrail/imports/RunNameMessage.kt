/*
 * Produces the progress text "Run " plus the run's name, built only when invoked so the caller
 * decides when the string is made.
 */
package com.jetbrains.integrations.testrail.imports

import com.codepine.api.testrail.model.Run
import com.jetbrains.integrations.testrail.TestRailClient
import com.jetbrains.integrations.testrail.imports.codegen.TestRailTsfElementsFactory

internal class RunNameMessage(
	private val factory: TestRailTsfElementsFactory,
	private val run: Run,
	private val outer: RunImporter,
	private val client: TestRailClient,
	private val projectUsers: TestRailClient.ProjectUsers
) : () -> CharSequence? {
	override fun invoke(): CharSequence? = "Run " + run.name
}
