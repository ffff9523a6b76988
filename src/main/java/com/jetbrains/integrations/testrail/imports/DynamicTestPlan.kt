/*
 * Wraps a TestRail plan as a specification element that is also a TMS test plan. Its name and
 * element id are read from the plan once, at construction.
 */
package com.jetbrains.integrations.testrail.imports

import com.codepine.api.testrail.model.Plan
import com.jetbrains.integrations.core.TmsTestPlan
import com.jetbrains.tests.specification.IdentifiableTestSpecificationElement

class DynamicTestPlan(
    private val plan: Plan,
    elementName: String,
    elementType: String,
    projectId: Int
) : IdentifiableTestSpecificationElement(elementName, elementType), TmsTestPlan {

    override val name: String = plan.name

    /**
     * Supplied by the caller rather than read from the plan.
     */
    override val projectId: Int = projectId

    override val elementID: Int = plan.id

}
