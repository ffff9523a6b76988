/*
 * Wraps either a TestRail plan or a run, so callers can hold both in one sealed type and branch on
 * the holder class. The toString method shows the name tagged [P] for a plan or [R] for a run. It
 * falls back to the wrapped object's own toString when the name is null.
 */
package com.jetbrains.integrations.testrail.model

import com.codepine.api.testrail.model.Plan
import com.codepine.api.testrail.model.Run

/**
 * Holds either a TestRail plan or a run.
 */
sealed class PlanOrRun {
    data class PlanHolder(internal val value: Plan) : PlanOrRun() {
        override fun toString(): String {
            val name = value.name
            if (name != null) {
                return "[P] $name"
            }
            return value.toString()
        }
    }

    data class RunHolder(internal val value: Run) : PlanOrRun() {
        override fun toString(): String {
            val name = value.name
            if (name != null) {
                return "[R] $name"
            }
            return value.toString()
        }
    }
}
