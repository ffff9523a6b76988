/*
 * Produces the progress text "Test: " plus the test title, when invoked.
 */
package com.jetbrains.integrations.testrail.imports

import com.codepine.api.testrail.model.Test

internal class TestTitleMessage(private val test: Test) : () -> CharSequence? {
	override fun invoke(): CharSequence? = "Test: " + test.title
}
