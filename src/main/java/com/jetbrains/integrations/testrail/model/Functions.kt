/*
 * Helpers that build TestRail Result objects for a test and case, check that ids are positive, and
 * read a suite id from a pair.
 */
package com.jetbrains.integrations.testrail.model

import com.codepine.api.testrail.model.Result
import com.codepine.api.testrail.model.Status
import com.codepine.api.testrail.model.Test

/**
 * The first element of a pair such as those in SuiteIds.SelectedSuites.
 */
val Pair<Int, *>.suiteId: Int
    get() = first

fun Test.addResult(init: Result.() -> Unit = {}) = result(id, caseId, init)

/**
 * Throws IllegalArgumentException unless both ids are positive; the ids are set before init runs,
 * so init can overwrite them.
 */
fun result(testId: Int, caseId: Int, init: Result.() -> Unit = {}) =
    require(testId > 0 && caseId > 0) {
        "At least one of the ids illegal: testId = $testId, caseId = $caseId"
    }.let {
        Result()
            .apply {
                this.testId = testId
                this.caseId = caseId
            }
            .apply(init)
    }

/**
 * With the default comment, caseId 5 and no status give "Case [C5] completed with status null".
 */
fun result(
    testId: Int,
    caseId: Int,
    status: Status? = null,
    assignedtoId: Int? = null,
    comment: String? = "Case [C$caseId] completed with status ${status?.label}"
) = result(testId, caseId) {
    statusId = status?.id
    this.assignedtoId = assignedtoId
    this.comment = comment
}

/**
 * True for null, zero and negative ids.
 */
fun Int?.isInvalidTestRailId(): Boolean = this == null || this <= 0
