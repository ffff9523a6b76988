/*
 * Exports the test execution results of a session report to TestRail. exportSessionReport first
 * fetches the remote statuses and the TestRail user whose email equals the connection's user, on
 * the I/O dispatcher. runIdToResultPair then turns each journal status entry into a (run id,
 * Result) pair, using the TestRail ids stored in its run metadata. The pairs are grouped by run,
 * and exportResults sends each run's results in one batch. Bad entries, missing runs and TestRail
 * or I/O failures during upload are all added to one ExportResult.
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
import com.jetbrains.integrations.core.subProgressFor
import com.jetbrains.integrations.testrail.TESTRAIL_SERVICE_ID
import com.jetbrains.integrations.testrail.exports.settings.TestRailExportSettings
import com.jetbrains.integrations.testrail.model.isInvalidTestRailId
import com.jetbrains.integrations.testrail.model.result
import com.jetbrains.integrations.testrail.withTestRail
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.serialization.JsonSerializationService
import com.jetbrains.test.assist.desktop.sessions.reports.export.SessionReportExportingService
import com.jetbrains.test.assist.model.sessions.guided.controllers.AvailableTestExecutionStatusesProvider
import com.jetbrains.test.assist.model.sessions.guided.controllers.TestExecutionStatusEntryData
import com.jetbrains.test.assist.model.sessions.guided.controllers.isNegative
import com.jetbrains.test.assist.model.sessions.guided.controllers.isPositive
import com.jetbrains.test.assist.model.sessions.reports.SessionReport
import com.jetbrains.test.processing.journaling.JournalTestExecutionStatusEntry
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
    sessionReport: SessionReport,
    exportInfo: TestRailExportSettings,
    exportLifetime: Lifetime,
    progressListener: ProgressListener
  ): ExportResult {
    val totalExportResult = DefaultExportResult()
    val remoteStatuses = ioDispatcher.execute { withTestRail(exportInfo.connection) { statuses } }
    // currentUser is null when no TestRail user's email matches the connection user, and results
    // are then built with a null user id.
    val currentUser = ioDispatcher.execute {
      withTestRail(exportInfo.connection) {
        queryUsers().find { it.email == exportInfo.connection.user }
      }
    }
    val remoteStatusesList: List<Status> = remoteStatuses.values.toList()
    // Entries whose execution data is not TestExecutionStatusEntryData are dropped without an
    // error. Entries that yield null have already reported their problem through the error
    // callback. groupBy keeps entry order within each run, and orders runs by the first time each
    // run id appears.
    val resultsGroupedByRunId = sessionReport.journal.entries.asSequence()
      .filterIsInstance<JournalTestExecutionStatusEntry>()
      .map { entry ->
        Triple(
          entry.testCaseID,
          entry.sessionRunMetadata.additionalInformation,
          entry.executionEntryData
        )
      }
      .filter { (_, _, data) -> data is TestExecutionStatusEntryData }
      .map { (localTestCaseId, metadata, data) ->
        runIdToResultPair(
          localTestCaseId,
          metadata,
          data as TestExecutionStatusEntryData,
          remoteStatusesList,
          currentUser,
        ) { totalExportResult.onError(it) }
      }
      .filterNotNull()
      .groupBy({ it.first }, { it.second })
    val runCount = resultsGroupedByRunId.size
    // Each run gets its own sub-progress, picked by its index out of runCount, so progress reports
    // from separate runs don't overlap.
    resultsGroupedByRunId.asSequence().forEachIndexed { index, resultsGroupedByRunIdEntry ->
      val (runId, results) = resultsGroupedByRunIdEntry
      ioDispatcher.execute {
        val run = withTestRail(exportInfo.connection) {
          run(runId)
        }
        // A missing run is recorded as an error, and the loop still goes on to export the
        // remaining runs.
        if (run == null) {
          totalExportResult.onError("Test run with id = $runId not found")
        }
        else {
          totalExportResult += exportResults(
            run,
            results,
            exportInfo,
            exportLifetime,
            progressListener.subProgressFor(index, runCount)
          )
        }
      }
    }
    return totalExportResult
  }

  private fun runIdToResultPair(
    localTestCaseId: String,
    metadata: Map<String, String>,
    data: TestExecutionStatusEntryData,
    remoteStatuses: List<Status>,
    currentUser: User?,
    errorHandler: (String) -> Unit
  ): Pair<Int, Result>? {
    // Missing keys give null ids, which then go through the isInvalidTestRailId check below.
    val rawRunId = metadata["testrail_run_id"]
    val rawTestId = metadata["testrail_test_id"]
    val rawCaseId = metadata["testrail_case_id"]
    try {
      // toInt throws NumberFormatException on non-numeric text such as "abc". The catch below
      // reports the raw strings, since the parsed values don't exist yet.
      val runId = rawRunId?.toInt()
      val testId = rawTestId?.toInt()
      val caseId = rawCaseId?.toInt()
      if (listOf(runId, testId, caseId).any { it.isInvalidTestRailId() }) {
        errorHandler("For test with id = \"$localTestCaseId\", metadata is incomplete: runId = $runId, testId = $testId, caseId = $caseId")
        return null
      }
      val localStatus = data.testExecutionStatus
      val remoteStatus = findRemoteStatusFrom(localStatus, remoteStatuses)
      // A missing remote status is reported as an error, but the result is still built with a null
      // status and exported.
      if (remoteStatus == null) {
        errorHandler("For test with id = \"$localTestCaseId\", no remote status can be found for local name \"${localStatus.name}\"")
      }
      return runId!! to result(testId!!, caseId!!, remoteStatus, currentUser?.id, data.summaryMessage)
    }
    catch (nfe: NumberFormatException) {
      errorHandler("For test with id = \"$localTestCaseId\", metadata is invalid: runId = $rawRunId, testId = $rawTestId, caseId = $rawCaseId")
      return null
    }
  }

  private fun findRemoteStatusFrom(
    executionStatus: TestExecutionStatus,
    remoteStatuses: List<Status>,
  ): Status? {
    // An exact name match wins. For example, a local "Blocked" maps to a remote "Blocked".
    // Otherwise a positive local status maps to the remote "passed" and a negative one to
    // "failed". A status that is neither, or a fallback name absent remotely, gives null.
    remoteStatuses.findByName(executionStatus.name)?.let {
      return it
    }
    // No status with the same name: fall back to the remote status matching the outcome
    return when {
      executionStatus.isPositive() -> "passed"
      executionStatus.isNegative() -> "failed"
      else -> null
    }?.let {
      remoteStatuses.findByName(it)
    }
  }

  /**
   * Counts as positive if the provider classifies it so, or if its name equals the provider's
   * default positive outcome. isNegative below follows the same rule for negative outcomes.
   */
  private fun TestExecutionStatus.isPositive() = isPositive(testStatusProvider) || name == testStatusProvider.defaultForPositiveOutcome.name

  private fun TestExecutionStatus.isNegative() = isNegative(testStatusProvider) || name == testStatusProvider.defaultForNegativeOutcome.name

  private companion object {

    /**
     * Returns the first status whose name matches exactly, so duplicate remote names resolve to
     * the earliest one in the list.
     */
    private fun List<Status>.findByName(name: String): Status? = find { it.name == name }

    /**
     * Uploads all results of one run in a single addResults call and reports progress at 0.0 and
     * 1.0. Only TestRailException and IOException are caught; on failure the message is reported
     * without a progress fraction.
     */
    private fun exportResults(
      run: Run,
      results: List<Result>,
      settings: TestRailExportSettings,
      exportLifetime: Lifetime,
      progressListener: ProgressListener
    ): ExportResult {
      // Each run gets a fresh result, which the caller merges into the total with +=.
      val exportResult = DefaultExportResult()
      try {
        progressListener.progress(0.0) { "Exporting ${results.size} results to test run \"${run.name}\"" }
        withTestRail(settings.connection) {
          addResults(run, results, settings, progressListener, exportLifetime)
        }
        progressListener.progress(1.0) { "Export finished" }
      }
      catch (tre: TestRailException) {
        exportResult.onError(tre)
        progressListener.progress { "Export failed: ${tre.message}" }
      }
      catch (ioe: IOException) {
        exportResult.onError(ioe)
        progressListener.progress { "Export failed: ${ioe.message}" }
      }
      return exportResult
    }
  }
}
