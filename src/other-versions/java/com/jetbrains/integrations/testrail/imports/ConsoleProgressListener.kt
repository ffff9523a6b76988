/*
 * Prints each progress update to standard output as a two-decimal ratio, followed by the status
 * text.
 */
package com.jetbrains.integrations.testrail.imports

import com.jetbrains.integrations.core.ProgressListener

object ConsoleProgressListener : ProgressListener {
  private var lastRation: Double = 0.0
  
  override fun progress(ratio: Double?, lazyStatusText: () -> CharSequence) {
    // A null ratio keeps the previous value, so after 0.5 a null update still prints 0.50.
    lastRation = ratio ?: lastRation
    println("${String.format("%.2f", lastRation)}:: ${lazyStatusText()}")
  }
}
