/*
 * Formats a suite's log line with one tab, one less than a top-level section line.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Suite

internal class SuiteLogMessage(private val suiteToImport: Suite) : () -> CharSequence? {
    override fun invoke(): CharSequence? =
            "\tSuite: ${suiteToImport.name}"
}
