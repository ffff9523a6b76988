/*
 * A run initializer that leaves the run it gets unchanged.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Run

private object EmptyRunInit : Function1<Run, Unit> {
    override fun invoke(run: Run) = Unit
}
