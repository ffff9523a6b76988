/*
 * Builds a request fetching one user by id from the given client.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRail

/**
 * @see Users
 */
object TestRailUserGetter : (TestRail, Int) -> TestRail.Users.Get {
    override fun invoke(client: TestRail, userId: Int) = client.users().get(userId)
}
