/*
 * Says which test cases to act on: either every case, or one run id with an explicit array of case
 * ids.
 */
package com.jetbrains.integrations.testrail.model

sealed class CaseIds(internal val runId: Int = 0) {

    object AllCases : CaseIds() {
        override fun toString() = this::class.java.simpleName
    }

    class SelectedCases(runId: Int, internal val caseIds: LongArray) : CaseIds(runId) {
        init {
            // Throws IllegalArgumentException for a zero or negative run id.
            require(runId > 0) { "Run id should be positive: $runId" }
        }

        /**
         * LongArray equality is by reference, so arrays are compared by content, and hashCode
         * follows the same rule.
         */
        override fun equals(other: Any?) =
            other is SelectedCases && this.runId == other.runId && this.caseIds.contentEquals(other.caseIds)

        override fun hashCode(): Int = runId xor caseIds.contentHashCode()
    }
}
