package com.jetbrains.integrations.core

/**
 * A listener that always hands a definite ratio and text to [progress]: a null ratio or text repeats
 * the last one reported (0.0 and "" at first), and ratios are kept within 0.0..1.0.
 */
abstract class AbstractProgressListener : ProgressListener {
    private var lastRatio = 0.0
    private var lastText: CharSequence = ""

    override val isCanceled: Boolean
        get() = false

    final override fun progress(ratio: Double?, lazyStatusText: () -> CharSequence?) {
        val text = lazyStatusText()
        lastRatio = ratio?.coerceIn(0.0, 1.0) ?: lastRatio
        lastText = text ?: lastText
        progress(lastRatio, lastText)
    }

    abstract fun progress(ratio: Double, statusText: CharSequence)
}
