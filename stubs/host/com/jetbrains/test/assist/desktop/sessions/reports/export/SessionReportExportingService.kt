// Stand-in for the host IDE's API (session report export): only what the integration uses.
package com.jetbrains.test.assist.desktop.sessions.reports.export

import com.jetbrains.integrations.core.ProgressListener
import com.jetbrains.integrations.core.exports.ExportResult
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * A service that exports session reports of type [R] with export settings of type [S].
 * It takes and returns the integration's own progress and result types.
 */
interface SessionReportExportingService<R, S> {
    val id: String
    val name: String

    suspend fun exportSessionReport(
        sessionReport: R,
        exportInfo: S,
        exportLifetime: Lifetime,
        progressListener: ProgressListener,
    ): ExportResult
}
