/*
 * Adapts a TestRail Status into a TestExecutionStatus with a system name, display label and color.
 * The secondary constructor copies these from a Status, and the init block validates the name for
 * both constructors.
 */
package com.jetbrains.test.assist.model.sessions.guided.controllers

import com.codepine.api.testrail.model.Status
import com.jetbrains.tests.specification.dynamic.StatusColor
import com.jetbrains.tests.specification.dynamic.TestExecutionStatus

class TestRailTestExecutionStatus(
    override val name: String,
    val label: String = name.capitalize(),
    val color: StatusColor
) : TestExecutionStatus {
    constructor(status: Status) : this(
        status.name,
        status.label,
        StatusColor(status.colorMedium)
    )

    init {
        // Requires a non-empty name of only lower-case letters, digits or underscores, so "Passed"
        // throws while "passed" is accepted.
        if (!NAME_REGEX.matches(name)) {
            throw IllegalArgumentException(
                "\"$name\": Invalid characters in System Name: please only use a-z (lower case), 0-9 and underscore characters."
            )
        }
    }

    var iconPath: String? = null
        private set

    override fun toString() = label

    private companion object {
        private val NAME_REGEX = "[a-z0-9_]+".toRegex()
    }
}
