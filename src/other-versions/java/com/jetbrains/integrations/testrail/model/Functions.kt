/*
 * Helpers for building TestRail results and checking ids. Both result overloads go through the
 * lambda form, which rejects non-positive test or case ids before applying init. Test.addResult
 * and the status overload therefore get the same check.
 */
package com.jetbrains.integrations.testrail.model

import com.codepine.api.testrail.model.Result
import com.codepine.api.testrail.model.Status
import com.codepine.api.testrail.model.Test

val Pair<Int, *>.suiteId get() = first

fun Test.addResult(init: Result.() -> Unit = {}) = result(id, caseId, init)

fun result(testId: Int, caseId: Int, init: Result.() -> Unit = {}): Result {
    require(testId > 0 && caseId > 0) { "At least one of the ids illegal: testId = $testId, caseId = $caseId" }
    return Result().apply {
        this.testId = testId
        this.caseId = caseId
        init()
    }
}

/**
 * For caseId 7, the default comment starts "Case [C7] completed with status " and is followed by
 * the label.
 */
fun result(
    testId: Int,
    caseId: Int,
    status: Status? = null,
    assignedtoId: Int? = null,
    comment: String? = "Case [C$caseId] completed with status ${status?.label}"
) = com.jetbrains.integrations.testrail.model.result(testId, caseId) {
    this.statusId = status?.id
    this.assignedtoId = assignedtoId
    this.comment = comment
}

fun Int?.isInvalidTestRailId() = this == null || this <= 0
