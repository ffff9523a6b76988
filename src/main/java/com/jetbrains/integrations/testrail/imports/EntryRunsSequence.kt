/*
 * Exposes a plan entry's runs as a lazy Sequence, usable as a function value.
 */
package com.jetbrains.integrations.testrail.imports

import com.codepine.api.testrail.model.Plan

internal object EntryRunsSequence : Function1<Plan.Entry, Sequence<Plan.Entry.Run>> {
    override fun invoke(entry: Plan.Entry): Sequence<Plan.Entry.Run> = entry.runs.asSequence()
}
