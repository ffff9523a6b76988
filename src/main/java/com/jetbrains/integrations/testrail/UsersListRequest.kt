/*
 * Builds the TestRail request that lists users; it takes no arguments, so one shared object serves
 * every call.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.Request
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.User

internal object UsersListRequest : (TestRail) -> Request<List<User>> {
    override fun invoke(testRail: TestRail): Request<List<User>> =
            testRail.users().list()
}
