package com.jetbrains.integrations.core

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive

/**
 * A listener for slice [index] of [count] equal slices of this listener's range: a ratio r reported
 * to it reaches this listener as (index + r) / count, so index 2 of 4 maps 0.0 to 0.5 and 1.0 to 0.75.
 * A null ratio stays null, the text is handed on unevaluated, and cancellation is this listener's.
 * A [count] of 0 or less gives this listener itself.
 */
fun ProgressListener.subProgressFor(index: Int, count: Int): ProgressListener {
    if (count <= 0) return this
    require(index in 0 until count) { "Index $index is not in 0 until $count" }
    return SubProgressListener(this, index, count)
}

private class SubProgressListener(
    private val parent: ProgressListener,
    private val index: Int,
    private val count: Int,
) : ProgressListener {
    override fun progress(ratio: Double?, lazyStatusText: () -> CharSequence?) =
        parent.progress(ratio?.let { (index + it.coerceIn(0.0, 1.0)) / count }, lazyStatusText)

    override val isCanceled: Boolean
        get() = parent.isCanceled
}

/**
 * Calls [action] for each element with the sub-progress listener of its slice, while [lifetime] is
 * alive and [progressListener] is not canceled. Skipped elements are not acted on; when the last one is
 * skipped, the cancellation is logged and reported once. Reports no 0.0 or 1.0 of its own.
 */
fun <T> Collection<T>.forEachWithProgress(
    progressListener: ProgressListener,
    lifetime: Lifetime = Lifetime.Eternal,
    action: (ProgressListener, T) -> Unit,
) {
    val count = size
    forEachIndexed { index, item ->
        if (lifetime.isAlive && !progressListener.isCanceled) {
            action(progressListener.subProgressFor(index, count), item)
        } else if (index == count - 1) {
            LOGGER.info("Cancelled.")
            progressListener.progress { "Cancelled." }
        }
    }
}
