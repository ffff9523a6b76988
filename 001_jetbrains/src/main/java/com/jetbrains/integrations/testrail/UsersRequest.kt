package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.Request
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.User

internal class UsersRequest(
        private val userId: Int
) : (TestRail) -> Request<List<User>> {
    /**
     * userId is passed to list, so a list of users comes back, not one user.
     */
    override fun invoke(testRail: TestRail): Request<List<User>> {
        return testRail
                .users()
                .list(userId)
    }
}
