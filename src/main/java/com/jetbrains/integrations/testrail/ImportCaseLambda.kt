/*
 * Produces the progress text for one imported case: tabs set by its section depth, then its title.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Case
import com.jetbrains.integrations.core.ProgressListener

internal class ImportCaseLambda(private val case: Case, private val listener: ProgressListener, private val sectionDepth: Int)
                 : () -> CharSequence? {
    override fun invoke(): CharSequence? = buildString {
        // indent the case below its sections
        for (i in 0L until sectionDepth + 3) {
            append('\t')
        }
        append("Case: ${case.title}")
    }
}
