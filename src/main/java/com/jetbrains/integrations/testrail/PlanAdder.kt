/*
 * Builds the request that adds a plan with the given name under the id supplied at call time. This
 * matches the factory shape RequestCreator expects.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Plan

private class PlanAdder(private val name: String,
                        private val initializer: (Plan) -> Unit) : Function2<TestRail, Int, TestRail.Plans.Add> {
    override fun invoke(testRail: TestRail, id: Int) = with(testRail.plans()) {
        // The initializer runs after the name is set, so it can add fields or replace the name.
        add(id, Plan().setName(name).also(initializer))
    }
}
