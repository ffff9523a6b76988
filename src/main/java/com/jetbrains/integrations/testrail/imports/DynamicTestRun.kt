/*
 * Wraps a TestRail run as a specification element that is also a TMS test run. Its name and
 * element id are read from the run once, at construction.
 */
package com.jetbrains.integrations.testrail.imports

import com.codepine.api.testrail.model.Run
import com.jetbrains.integrations.core.TmsTestRun
import com.jetbrains.tests.specification.IdentifiableTestSpecificationElement

class DynamicTestRun(
    private val run: Run,
    elementName: String,
    elementType: String,
    projectId: Int
) : IdentifiableTestSpecificationElement(elementName, elementType), TmsTestRun {

    override val name: String = run.name

    /**
     * Supplied by the caller rather than read from the run.
     */
    override val projectId: Int = projectId

    override val elementID: Int = run.id

}
