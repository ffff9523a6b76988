/*
 * Maps a plan run to its suite id paired with the case ids the client returns for that run, or to
 * null when the run has no suite id.
 */
package com.jetbrains.integrations.testrail.imports

import com.codepine.api.testrail.model.Plan
import com.jetbrains.integrations.testrail.TestRailClient
import com.jetbrains.integrations.testrail.imports.codegen.TsfElementsFactory
import com.jetbrains.integrations.testrail.model.CaseIds

private class SuitePairMapper(
    private val plan: Plan,
    private val factory: TsfElementsFactory,
    private val owner: PlanImportAction,
    private val client: TestRailClient
) : Function1<Plan.Entry.Run, Pair<Int, CaseIds.SelectedCases>?> {
    override fun invoke(run: Plan.Entry.Run): Pair<Int, CaseIds.SelectedCases>? {
        // The client is not queried for runs without a suite id.
        return (run.suiteId
            ?.let { it to client.caseIds(run) })
    }
}
