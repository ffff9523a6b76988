package com.jetbrains.integrations.core.exports

/**
 * Outcome of an export: the error messages and the exceptions met on the way.
 */
interface ExportResult {
    val errors: List<String>
    val exceptions: List<Throwable>
}
