/*
 * Plan initialiser that leaves the plan unchanged, for callers needing no setup.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Plan

internal object PlanNoOpInit : (Plan) -> Unit {
    override fun invoke(plan: Plan) {
        // Empty
    }
}
