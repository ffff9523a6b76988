/*
 * Builds, without sending, a request that adds a new entry to the given plan, with the entry
 * configured by the supplied init block.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.Request
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Plan
import com.codepine.api.testrail.model.Plan.Entry

internal class AddEntryLambda(private val plan: Plan, private val init: Entry.() -> Unit) : (TestRail) -> Request<Entry> {
    override fun invoke(testRail: TestRail): Request<Entry> {
        return testRail.plans().addEntry(plan.id, Entry().apply(init))
    }

}
