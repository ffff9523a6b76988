// Stand-in for the host IDE's API (error handling): only what the integration uses.
package com.jetbrains.util

import org.apache.log4j.Logger

/** Receives errors that should be reported without stopping the work. */
interface ErrorHandler {
    fun onError(message: String? = null, exception: Throwable? = null)
}

/** Logs each error at error level. */
class LoggingErrorHandler(private val logger: Logger) : ErrorHandler {
    override fun onError(message: String?, exception: Throwable?) {
        logger.error(message ?: exception?.message ?: exception?.toString() ?: "Unknown error", exception)
    }
}
