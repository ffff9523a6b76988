/*
 * Orders elements by the suiteId of each element, cast unchecked to a pair of an Int and selected
 * cases.
 */
package com.jetbrains.integrations.testrail.imports

import com.jetbrains.integrations.testrail.model.CaseIds
import com.jetbrains.integrations.testrail.model.suiteId

private class SuiteIdComparator<T> : Comparator<T> {
    /**
     * Elements that are not pairs fail the cast with ClassCastException at compare time.
     */
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: T, b: T) = compareValues(
        (a as Pair<Int, CaseIds.SelectedCases>).suiteId,
        (b as Pair<Int, CaseIds.SelectedCases>).suiteId
    )
}
