/*
 * Exposes a plan entry's runs as a lazy sequence so they can be chained with further sequence
 * steps.
 */
package com.jetbrains.integrations.testrail.imports

import com.codepine.api.testrail.model.Plan

private object EntryRunsSequence : Function1<Plan.Entry, Sequence<Plan.Entry.Run>> {
    override fun invoke(entry: Plan.Entry): Sequence<Plan.Entry.Run> = entry.runs.asSequence()
}
