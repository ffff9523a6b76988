/*
 * Builds the indented progress line for one case, which sits one tab deeper than the header of its
 * section.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Case
import com.jetbrains.integrations.core.ProgressListener

private class CaseTitleBuilder(private val case: Case,
                               private val progressListener: ProgressListener,
                               private val sectionDepth: Int) : Function0<StringBuilder> {
    override fun invoke() = StringBuilder().apply {
        // A case in a section of depth 0 gets three tabs, and the section header itself gets two.
        repeat(sectionDepth + 3) { append('\t') }
        append("Case: ${case.title}")
    }
}
