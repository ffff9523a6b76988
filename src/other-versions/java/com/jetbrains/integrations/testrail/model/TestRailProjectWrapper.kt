/*
 * Wraps one TestRail project and collects its suites, plans and runs, which are added one by one
 * with += into private mutable lists. Each list getter sorts by id and returns an unmodifiable
 * result on every read, so the order in which items were added does not matter. As a data class,
 * equality and hashing come only from the wrapped project, never from the collected children.
 */
package com.jetbrains.integrations.testrail.model

import com.codepine.api.testrail.model.Plan
import com.codepine.api.testrail.model.Project
import com.codepine.api.testrail.model.Run
import com.jetbrains.collections.toUnmodifiableList
import com.jetbrains.integrations.core.imports.TmsProjectDescriptor

/**
 * TestRail wrapper to collect the project's suites, plans and runs and provide read-only access to them.
 *
 * @param project original data from TestRail
 */
data class TestRailProjectWrapper(private val project: Project) : TmsProjectDescriptor {
    /**
     * Both identifiers come from the same project id.
     */
    override val elementID = project.id
    override val projectId: Int = project.id
    /**
     * A null project name becomes an empty string.
     */
    override val name: String = project.name.orEmpty()
    private val childSuites = ArrayList<TestRailSuiteWrapper>()
    /**
     * Re-sorted on each access; suites with equal ids are both kept.
     */
    val suites: List<TestRailSuiteWrapper>
        get() = childSuites
            .sortedBy { it.raw.id }
            .toUnmodifiableList()
    private val childPlans = ArrayList<Plan>()
    val plans: List<Plan>
        get() = childPlans
            .sortedBy { it.id }
            .toUnmodifiableList()
    private val childRuns = ArrayList<Run>()
    val runs: List<Run>
        get() = childRuns
            .sortedBy { it.id }
            .toUnmodifiableList()
    val raw = project

    /**
     * Wraps a new [Project] configured by [init].
     */
    constructor(init: Project.() -> Unit) : this(Project().apply(init))

    /**
     * Appends without any duplicate check.
     */
    operator fun plusAssign(suite: TestRailSuiteWrapper) {
        childSuites.add(suite)
    }

    operator fun plusAssign(suite: Plan) {
        childPlans.add(suite)
    }

    operator fun plusAssign(suite: Run) {
        childRuns.add(suite)
    }

    /**
     * Falls back to the raw project's own text when the name is null.
     */
    override fun toString() = project.name ?: project.toString()
}
