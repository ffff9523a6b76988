/*
 * Supplies the progress line for a suite, indented by one tab, which is the shallowest of the
 * suite, section and case lines.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Suite

private class SuiteHeader(private val suiteToImport: Suite) : () -> String {
    override fun invoke() = "\tSuite: ${suiteToImport.name}"
}
