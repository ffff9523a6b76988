/*
 * Wraps a TestRail Project as a test specification element and a TMS project, and collects suites,
 * plans and runs added with +=. Each getter returns a freshly sorted, unmodifiable snapshot:
 * suites by name, plans and runs by id. Equality and hashing use only the wrapped project, so
 * added children don't affect them.
 */
package com.jetbrains.integrations.testrail.model

import com.codepine.api.testrail.model.Plan
import com.codepine.api.testrail.model.Project
import com.codepine.api.testrail.model.Run
import com.jetbrains.collections.toUnmodifiableList
import com.jetbrains.integrations.core.TmsProject
import com.jetbrains.tests.specification.IdentifiableTestSpecificationElement

data class TestRailProjectWrapper(private val project: Project)
    : IdentifiableTestSpecificationElement(project.name.orEmpty(), "testRailProject"), TmsProject
{
    override val elementID = project.id
    override val projectId = project.id
    override val name: String = project.name.orEmpty()

    // Mutable and unsynchronized lists that keep insertion order and duplicates.
    private val childSuites = ArrayList<TestRailSuiteWrapper>()
    private val childPlans = ArrayList<Plan>()
    private val childRuns = ArrayList<Run>()

    // Builds the wrapped Project by applying init to a new, empty one.
    constructor(init: Project.() -> Unit) : this(Project().also { it.init() })

    val raw: Project get() = project

    // Sorts again on every access; with sortedBy, suites whose name is null come first.
    val suites: List<TestRailSuiteWrapper>
        get() = childSuites.sortedBy { it.raw.name }.toUnmodifiableList()

    val plans: List<Plan>
        get() = childPlans.sortedBy { it.id }.toUnmodifiableList()

    val runs: List<Run>
        get() = childRuns.sortedBy { it.id }.toUnmodifiableList()

    operator fun plusAssign(suite: TestRailSuiteWrapper) { childSuites += suite }
    operator fun plusAssign(suite: Plan) { childPlans += suite }
    operator fun plusAssign(suite: Run) { childRuns += suite }

    // Uses the Project's own string form when its name is null.
    override fun toString() = project.name ?: project.toString()

    override fun hashCode(): Int = project.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is TestRailProjectWrapper && this.project == other.project
    }
}
