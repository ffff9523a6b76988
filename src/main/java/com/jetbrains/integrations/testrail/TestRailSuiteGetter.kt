/*
 * Builds a request fetching one suite by its id from the given client.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRail

/**
 * @see Suites
 */
object TestRailSuiteGetter : (TestRail, Int) -> TestRail.Suites.Get {
    override fun invoke(client: TestRail, suiteId: Int) = client.suites().get(suiteId)
}
