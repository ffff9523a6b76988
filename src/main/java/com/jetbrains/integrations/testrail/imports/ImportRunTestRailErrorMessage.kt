/*
 * Turns a TestRailException into run-import error text: its message, else its toString.
 */
package com.jetbrains.integrations.testrail.imports

import com.codepine.api.testrail.TestRailException

internal class ImportRunTestRailErrorMessage(
    private val tre: TestRailException
) : () -> CharSequence? {
    override fun invoke(): CharSequence? = tre.message ?: tre.toString()
}
