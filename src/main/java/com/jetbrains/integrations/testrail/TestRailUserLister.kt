/*
 * Builds a request listing the users from the given client.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRail

object TestRailUserLister : (TestRail) -> TestRail.Users.List {
    override fun invoke(client: TestRail) = client.users().list()
}
