/*
 * Wraps a TestRail project and collects its suites through +=.
 */
package com.jetbrains.integrations.testrail.model

import com.codepine.api.testrail.model.Project
import com.jetbrains.collections.toUnmodifiableList

/**
 * Equality and hashing cover only the wrapped project, so two instances with different added
 * suites still compare equal.
 */
data class TestRailProject(private val project: Project) {
    private val childSuites = ArrayList<TestRailSuite>()
    val raw: Project = project

    constructor(init: Project.() -> Unit) : this(Project().apply(init))

    operator fun plusAssign(suite: TestRailSuite) {
        childSuites.add(suite)
    }

    /**
     * A new list sorted by suite id is built on each access, while the insertion-ordered backing
     * list stays untouched.
     */
    val suites get() = childSuites.sortedBy { it.raw.id }.toUnmodifiableList()

    override fun toString(): String = project.name ?: project.toString()
}
