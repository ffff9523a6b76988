// Stand-in for the host IDE's API (I/O dispatching): only what the integration uses.
package com.jetbrains.util.concurrent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs blocking I/O work off the caller's thread. */
class InputOutputDispatcher {
    /** Runs [block] on the I/O dispatcher and returns its value. */
    suspend fun <T> execute(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.IO, block)
}
