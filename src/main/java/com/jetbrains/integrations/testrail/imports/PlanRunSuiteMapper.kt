/*
 * Maps a plan run to a pair of its suite id and the run's selected case ids, fetched through the
 * client.
 */
package com.jetbrains.integrations.testrail.imports

import com.codepine.api.testrail.model.Plan
import com.codepine.api.testrail.model.Run
import com.jetbrains.integrations.testrail.TestRailClient
import com.jetbrains.integrations.testrail.imports.codegen.TestRailTsfElementsFactory
import com.jetbrains.integrations.testrail.model.CaseIds

internal class PlanRunSuiteMapper(
    private val plan: Plan,
    private val factory: TestRailTsfElementsFactory,
    private val importPlanStep: PlanImporter,
    private val client: TestRailClient,
) : Function1<Plan.Entry.Run, Pair<Int, CaseIds.SelectedCases>?> {
    override fun invoke(run: Plan.Entry.Run): Pair<Int, CaseIds.SelectedCases>? {
        // A run without a suite id yields null and triggers no case-id request. with() puts the
        // client in scope as receiver for the caseIds extension on the run.
        return run.suiteId?.let {
            it to with(client) { run.caseIds() }
        }
    }
}
