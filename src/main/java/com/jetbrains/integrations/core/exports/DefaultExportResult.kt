package com.jetbrains.integrations.core.exports

/**
 * Export result that collects errors and exceptions in the order they are reported.
 */
class DefaultExportResult : ExportResult {
    private val errorList = ArrayList<String>()
    private val exceptionList = ArrayList<Throwable>()

    override val errors: List<String>
        get() = errorList.toList()
    override val exceptions: List<Throwable>
        get() = exceptionList.toList()

    fun onError(message: String) {
        errorList += message
    }

    /**
     * Records the exception and, as an error, its message (or its text when it has none).
     */
    fun onError(exception: Throwable) {
        exceptionList += exception
        errorList += exception.message ?: exception.toString()
    }

    /**
     * Appends the errors and exceptions of [other].
     */
    operator fun plusAssign(other: ExportResult) {
        errorList += other.errors
        exceptionList += other.exceptions
    }
}
