/*
 * Lazily yields an IOException's message, falling back to toString when null.
 */
package com.jetbrains.integrations.testrail.imports

import java.io.IOException

internal class IoExceptionMessage(
  private val ioe: IOException
) : () -> CharSequence {
  override fun invoke(): CharSequence = ioe.message ?: ioe.toString()
}
