/*
 * A plan initializer that leaves the plan it gets unchanged.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Plan

private object EmptyPlanInit : Function1<Plan, Unit> {
    override fun invoke(plan: Plan) = Unit
}
