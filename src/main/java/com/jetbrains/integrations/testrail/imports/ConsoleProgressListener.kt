/*
 * Prints each progress update to standard output as a two-decimal ratio and status text, and never
 * reports cancellation.
 */
package com.jetbrains.integrations.testrail.imports

import com.jetbrains.integrations.core.ProgressListener

object ConsoleProgressListener : ProgressListener {
  private var lastRatio: Double = 0.0

  override val isCanceled = false

  override fun progress(ratio: Double?, lazyStatusText: () -> CharSequence?) {
    // A null ratio keeps the previous value, so status-only updates reprint the last known ratio.
    lastRatio = ratio ?: lastRatio
    println("${"%.2f".format(lastRatio)}:: ${lazyStatusText()}")
  }
}
