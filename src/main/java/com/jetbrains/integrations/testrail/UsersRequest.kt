package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.Request
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.User

internal class UsersRequest(
        private val userId: Int
) : (TestRail) -> Request<List<User>> {
    /**
     * The client lists all users and takes no id, so userId is not sent and a list comes back.
     */
    override fun invoke(testRail: TestRail): Request<List<User>> {
        return testRail
                .users()
                .list()
    }
}
