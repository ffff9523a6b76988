/*
 * Builds a request listing the statuses; only the client is needed.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRail

/**
 * @see Statuses
 */
object TestRailStatusLister : (TestRail) -> TestRail.Statuses.List {
    override fun invoke(client: TestRail) = client.statuses().list()
}
