/*
 * Exports a session report's test execution results to TestRail. The TestRail statuses and the
 * connection's user are fetched once; then each test case journal entry that carries an execution
 * status becomes a run id and result pair, built from the case's testrail metadata. Pairs are
 * grouped by run, and each run is loaded and receives its results either in one bulk call or one
 * at a time with progress. Bad metadata, unmatched statuses, missing runs, and TestRail or IO
 * failures while posting are recorded as errors in one returned ExportResult.
 */
package com.jetbrains.integrations.testrail.exports

import com.codepine.api.testrail.TestRailException
import com.codepine.api.testrail.model.Result
import com.codepine.api.testrail.model.Run
import com.codepine.api.testrail.model.Status
import com.codepine.api.testrail.model.User
import com.jetbrains.connections.ConnectionsService
import com.jetbrains.integrations.core.ProgressListener
import com.jetbrains.integrations.core.exports.DefaultExportResult
import com.jetbrains.integrations.core.exports.ExportResult
import com.jetbrains.integrations.core.forEachWithProgress
import com.jetbrains.integrations.core.subProgressFor
import com.jetbrains.integrations.testrail.TESTRAIL_SERVICE_ID
import com.jetbrains.integrations.testrail.exports.settings.TestRailExportSettings
import com.jetbrains.integrations.testrail.model.isInvalidTestRailId
import com.jetbrains.integrations.testrail.model.result
import com.jetbrains.integrations.testrail.withTestRail
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.serialization.JsonSerializationService
import com.jetbrains.test.assist.desktop.sessions.reports.export.SessionReportExportingService
import com.jetbrains.test.assist.model.sessions.guided.TestCaseJournalEntry
import com.jetbrains.test.assist.model.sessions.guided.controllers.AvailableTestExecutionStatusesProvider
import com.jetbrains.test.assist.model.sessions.guided.controllers.TestExecutionStatusEntryData
import com.jetbrains.test.assist.model.sessions.guided.controllers.isNegative
import com.jetbrains.test.assist.model.sessions.guided.controllers.isPositive
import com.jetbrains.test.assist.model.sessions.reports.SessionReport
import com.jetbrains.tests.specification.dynamic.TestExecutionStatus
import com.jetbrains.util.concurrent.InputOutputDispatcher
import java.io.IOException

class TestRailExportService(
    val serializationService: JsonSerializationService,
    val connectionsService: ConnectionsService,
    private val testStatusProvider: AvailableTestExecutionStatusesProvider,
    private val ioDispatcher: InputOutputDispatcher
) : SessionReportExportingService<SessionReport, TestRailExportSettings> {

    override val id = TESTRAIL_SERVICE_ID
    override val name = "TestRail"

    override suspend fun exportSessionReport(
        sessionReport: SessionReport, exportInfo: TestRailExportSettings, exportLifetime: Lifetime, progressListener: ProgressListener
    ): ExportResult {

        val totalExportResult = DefaultExportResult()

        // Fetched once on the IO dispatcher and reused to map every entry's local status.
        val remoteStatuses = ioDispatcher.execute { exportInfo.connection.withTestRail { statuses } }

        // Matches the TestRail user by email against the connection's user; if no user matches,
        // every result is built with a null user id.
        val currentUser = ioDispatcher.execute {
            exportInfo.connection.withTestRail {
                users().find { it.email == exportInfo.connection.user }
            }
        }

        // Keeps only test case entries whose data is an execution status. Failed conversions
        // report their error and are dropped by filterNotNull. groupBy keeps entry order within
        // each run; for example, entries for runs 5, 5, 7 give {5: [r1, r2], 7: [r3]}.
        val resultsPerRunId = sessionReport.journal.entries
            .asSequence()
            .filterIsInstance<TestCaseJournalEntry>()
            .map { Triple(it.testCase.id, it.testCase.metadata, it.data) }
            .filter { it.third is TestExecutionStatusEntryData }
            .map { (localTestCaseId, metadata, data) ->
                runIdToResultPair(
                    localTestCaseId,
                    metadata,
                    data as TestExecutionStatusEntryData,
                    remoteStatuses,
                    currentUser,
                    { totalExportResult.onError(it) }
                )
            }
            .filterNotNull()
            .groupBy({ it.first }, { it.second })

        // Passed with each run's index to subProgressFor so each run gets its own sub-listener.
        val numberOfRuns = resultsPerRunId.size

        resultsPerRunId.entries.forEachIndexed { runIndex, (remoteRunId, results) ->
            ioDispatcher.execute {
                // A run that cannot be found is reported as an error, and the loop continues with
                // the remaining runs.
                val run = exportInfo.connection.withTestRail { run(remoteRunId) }
                if (run == null) {
                    totalExportResult.onError("Test run with id = $remoteRunId not found")
                } else {
                    // Merges this run's errors into the overall result.
                    totalExportResult += exportResults(
                        run,
                        results,
                        exportInfo,
                        exportLifetime,
                        subProgressFor(progressListener, runIndex, numberOfRuns)
                    )
                }
            }
        }

        return totalExportResult
    }

    /**
     * Returns null when an id is absent, invalid or non-numeric, and reports the reason through
     * errorHandler. When only the status cannot be matched, it reports an error but still returns
     * a result with a null status.
     */
    private fun runIdToResultPair(
        localTestCaseId: String,
        metadata: Map<String, String>,
        executionStatusEntryData: TestExecutionStatusEntryData,
        remoteStatuses: List<Status>,
        currentUser: User?,
        errorHandler: (String) -> Unit
    ): Pair<Int, Result>? {
        val runId = metadata["testrail_run_id"]
        val testId = metadata["testrail_test_id"]
        val caseId = metadata["testrail_case_id"]

        return try {
            // toInt throws NumberFormatException for non-numeric text, which is handled by the
            // catch below. An absent key leaves a null id, which goes into the validity check with
            // the parsed ones.
            val remoteRunId = runId?.toInt()
            val remoteTestId = testId?.toInt()
            val remoteCaseId = caseId?.toInt()

            if (listOf(remoteRunId, remoteTestId, remoteCaseId).any { it.isInvalidTestRailId() }) {
                errorHandler("For test with id = \"$localTestCaseId\", metadata is incomplete: runId = $remoteRunId, testId = $remoteTestId, caseId = $remoteCaseId")
                return null
            }

            val testExecutionStatus = executionStatusEntryData.testExecutionStatus
            val sameStatus = findRemoteStatusFrom(testExecutionStatus, remoteStatuses)

            // Not fatal: the result is still built below, carrying a null status.
            if (sameStatus == null) {
                errorHandler("For test with id = \"$localTestCaseId\", no remote status can be found for local name \"${testExecutionStatus.name}\"")
            }
            remoteRunId!! to result(
                remoteTestId!!,
                remoteCaseId!!,
                sameStatus,
                currentUser?.id,
                executionStatusEntryData.summaryMessage
            )
        } catch (nfe: NumberFormatException) {
            // Reports the raw metadata strings, since at least one of them failed to parse.
            errorHandler("For test with id = \"$localTestCaseId\", metadata is invalid: runId = $runId, testId = $testId, caseId = $caseId")
            null
        }
    }

    /**
     * Tries an exact name match first. Otherwise a positive local status, or the provider's
     * default positive one, maps to "passed", and a negative one maps to "failed". A local status
     * with no remote match that is neither positive nor negative yields null.
     */
    private fun findRemoteStatusFrom(
        localStatus: TestExecutionStatus,
        remoteStatuses: List<Status>
    ): Status? {
        return remoteStatuses.findByName(localStatus.name) ?: when {
            // Try to match as best as possible
            localStatus.isPositive(testStatusProvider) || localStatus.name == testStatusProvider.defaultForPositiveOutcome.name -> remoteStatuses.findByName("passed")
            localStatus.isNegative(testStatusProvider) || localStatus.name == testStatusProvider.defaultForNegativeOutcome.name -> remoteStatuses.findByName("failed")
            else -> null
        }
    }

    private companion object {

        /**
         * Case-sensitive comparison. If several statuses share a name, the first one wins.
         */
        private fun List<Status>.findByName(name: String) = firstOrNull { it.name == name }

        /**
         * Posts one run's results over the connection and collects the TestRail and IO failures
         * into its own ExportResult.
         */
        fun exportResults(
            run: Run, results: List<Result>, settings: TestRailExportSettings, elife: Lifetime, progress: ProgressListener
        ): ExportResult {

            val totalExportResult = DefaultExportResult()

            try {
                progress.progress(0.0) { "[R] ${run.name} <${run.url}> (${results.size} result(s))" }

                settings.connection.withTestRail {
                    // Bulk mode sends all results in a single operation. The other branch adds
                    // them one at a time through forEachWithProgress, which also receives the
                    // export lifetime.
                    if (settings.useBulkRequests) {
                        run += results
                    } else {
                        forEachWithProgress(results, progress, elife) { listener, result ->
                            listener.progress(0.0) { "\t[T] T${result.testId} <${getTestUrl(result.testId)}>" }
                            run += result
                        }
                    }
                }

                progress.progress(1.0) { "Done." }
            } catch (tre: TestRailException) {
                totalExportResult.onError(tre)
                progress.progress { tre.message ?: tre.toString() }
            } catch (ioe: IOException) {
                totalExportResult.onError(ioe)
                progress.progress { ioe.message ?: ioe.toString() }
            }

            return totalExportResult
        }
    }
}
