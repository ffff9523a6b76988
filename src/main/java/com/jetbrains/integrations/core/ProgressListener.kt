package com.jetbrains.integrations.core

/**
 * The class used to provide user progress for operations related to [TmsIntegrationService].
 */
interface ProgressListener {
    /**
     * Tracks the progress made by service.
     *
     * [ratio] is used to indicate the absolute progress. If it is null, then it indicate an indefinite wait.
     * [lazyStatusText] is used to indicate the textual description of the current service step and element that is loaded.
     */
    fun progress(
        ratio: Double? = null,
        lazyStatusText: () -> CharSequence? = { null },
    )

    /** True once the user asked to stop; long operations check it between steps. */
    val isCanceled: Boolean get() = false

    /**
     * No-op listener, so `ProgressListener` itself can be passed when no progress reporting is
     * wanted.
     */
    companion object : ProgressListener {
        override fun progress(ratio: Double?, lazyStatusText: () -> CharSequence?) = Unit
    }
}
