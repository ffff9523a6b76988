/*
 * Wraps a TestRail status as a TestExecutionStatus, checking its system name when it is built and
 * showing its label as its text.
 */
package com.jetbrains.test.assist.model.sessions.guided.controllers

import com.codepine.api.testrail.model.Status
import com.jetbrains.integrations.testrail.imports.TestRailAvailableTestExecutionStatusesProvider
import com.jetbrains.tests.specification.dynamic.StatusColor
import com.jetbrains.tests.specification.dynamic.TestExecutionStatus

class TestRailTestExecutionStatus(
    override val name: String,
    val label: String = name.capitalize(),
    override val color: StatusColor,
    override var provider: TestRailAvailableTestExecutionStatusesProvider? = null
) : TestExecutionStatus {

    /**
     * Takes the name, label and medium colour from a TestRail Status.
     */
    constructor(status: Status, provider: TestRailAvailableTestExecutionStatusesProvider? = null) : this(
        status.name, status.label, StatusColor(status.colorMedium), provider
    )

    companion object {
        private val NAME_REGEX = "[a-z0-9_]+".toRegex()
    }

    override var iconPath: String? = null
        /**
         * Only this class can set it, so it stays null unless set here.
         */
        private set

    init {
        // A bad name throws IllegalArgumentException: "re_test" passes, "Re-test" fails.
        require(name.matches(NAME_REGEX)) { "\"$name\": Invalid characters in System Name: please only use a-z (lower case), 0-9 and underscore characters." }
    }

    override fun toString() = label
}
