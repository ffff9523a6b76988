/*
 * Builds the request that adds an entry to an existing plan. The entry starts empty and the
 * initializer fills it in before the request is made.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Plan

private class EntryAdder(private val plan: Plan,
                         private val initializer: (Plan.Entry) -> Unit) : Function1<TestRail, TestRail.Plans.AddEntry> {
    override fun invoke(testRail: TestRail) = with(testRail.plans()) {
        // The plan's id is used as it stands, so the plan passed in must already carry its id.
        addEntry(plan.id, Plan.Entry().also(initializer))
    }
}
