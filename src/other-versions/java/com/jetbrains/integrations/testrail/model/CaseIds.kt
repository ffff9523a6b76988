/*
 * Names the cases of a run to act on: either an explicit id array for one positive run id, or
 * every case, with the default run id 0.
 */
package com.jetbrains.integrations.testrail.model

sealed class CaseIds(internal val runId: Int = 0) {

    class SelectedCases(runId: Int, internal val caseIds: LongArray) : CaseIds(runId) {

        init {
            require(runId > 0) { "Run id should be positive: $runId" }
        }

        /**
         * Arrays compare by identity, so contentEquals and contentHashCode make equal id lists
         * match.
         */
        override fun equals(other: Any?) = other is SelectedCases
                && runId == other.runId
                && caseIds contentEquals other.caseIds

        override fun hashCode() = runId xor caseIds.contentHashCode()
    }

    object AllCases : CaseIds() {
        override fun toString() = javaClass.simpleName
    }
}
