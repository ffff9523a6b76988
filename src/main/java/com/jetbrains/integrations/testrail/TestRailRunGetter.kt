/*
 * Builds a request fetching one run by id, with the return type declared explicitly.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRail

/**
 * @see Runs
 */
object TestRailRunGetter : (TestRail, Int) -> TestRail.Runs.Get {

    override fun invoke(client: TestRail, runId: Int): TestRail.Runs.Get = client.runs().get(runId)
}
