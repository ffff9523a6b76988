/*
 * Holds an id and a request factory such as PlanAdder or RunAdder, and builds the request once a
 * client is passed in.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.Request
import com.codepine.api.testrail.TestRail

private class RequestCreator(private val factory: (TestRail, Int) -> Request<*>,
                             private val id: Int?) : Function1<TestRail, Request<*>> {
    /**
     * The id must be set by now, because a null id throws a NullPointerException here.
     */
    override fun invoke(testRail: TestRail) = factory(testRail, id!!)
}
