/*
 * Builds a request listing the priorities; it takes no id, only the client.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRail

/**
 * @see Priorities
 */
object TestRailPriorityLister : (TestRail) -> TestRail.Priorities.List {

    override fun invoke(client: TestRail) = client.priorities().list()
}
