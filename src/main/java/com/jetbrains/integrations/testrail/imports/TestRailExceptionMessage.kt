/*
 * Lazily yields a TestRailException's message, falling back to its toString form when the message
 * is null.
 */
package com.jetbrains.integrations.testrail.imports

import com.codepine.api.testrail.TestRailException

internal class TestRailExceptionMessage(
  private val tre: TestRailException
) : () -> CharSequence {
  override fun invoke(): CharSequence = tre.message ?: tre.toString()
}
