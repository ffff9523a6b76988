/*
 * Tests exporting test results to TestRail in two ways: one result at a time through the
 * integration service, and a whole session report through the export service. After each export
 * the tests read test statuses back from the server to check what was stored. The statuses
 * provider is loaded once when the class is built and shared by every test, so names such as
 * "passed" resolve against the server's list. A session-report export records each unusable entry
 * as an error string and still exports the remaining entries. Both the bulk request mode and the
 * per-result mode are covered.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Run
import com.jetbrains.connections.ConnectionsService
import com.jetbrains.integrations.core.ImportedTestExecutionResult
import com.jetbrains.integrations.core.ImportedTestRun
import com.jetbrains.integrations.core.ProgressListener
import com.jetbrains.integrations.testrail.exports.TestRailExportService
import com.jetbrains.integrations.testrail.exports.settings.TestRailExportSettings
import com.jetbrains.integrations.testrail.imports.DynamicTestRun
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.serialization.KotlinxSerializationService
import com.jetbrains.test.assist.model.sessions.guided.controllers.TestExecutionStatusEntryData
import com.jetbrains.test.assist.model.sessions.guided.controllers.TestRailTestExecutionStatus
import com.jetbrains.test.assist.model.sessions.reports.SessionReport
import com.jetbrains.test.processing.journaling.Journal
import com.jetbrains.test.processing.journaling.JournalTestExecutionStatusEntry
import com.jetbrains.test.processing.journaling.SessionRunMetadata
import com.jetbrains.tests.specification.TestCase
import com.jetbrains.tests.specification.dynamic.StatusColor
import com.jetbrains.tests.specification.dynamic.TestExecutionStatus
import com.jetbrains.util.concurrent.InputOutputDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ExportJobsTest : StandInTest() {

    private val service = TestRailIntegrationService(KotlinxSerializationService())
    /**
     * Blocks construction until the server's statuses are loaded, because export and every
     * fromString call below depend on this provider.
     */
    private val statuses = runBlocking { service.updateStatuses(settings()) }
    /**
     * A status whose name the server does not know, used to reach the unknown-status error paths.
     */
    private val inReview = TestRailTestExecutionStatus("in_review", color = StatusColor(0))

    /**
     * Reads a test's current status id from the server; the !! fails the test if the server has no
     * test with that id.
     */
    private fun statusOnServer(testId: Int) = withTestRail(connection()) { test(testId)!!.statusId }

    /**
     * The metadata map is built from the given pairs, and the summary "summary of <id>" is what
     * later appears as the stored result comment.
     */
    private fun entry(id: String, status: TestExecutionStatus, vararg ids: Pair<String, String>) = JournalTestExecutionStatusEntry(
        id, SessionRunMetadata(mapOf(*ids)), TestExecutionStatusEntryData(status, "summary of $id"))

    /**
     * Supplies the run, test and case ids as strings, which an entry needs before it can be
     * exported.
     */
    private fun ids(run: Int, test: Int, case: Int) =
        arrayOf("testrail_run_id" to "$run", "testrail_test_id" to "$test", "testrail_case_id" to "$case")

    /**
     * Each call builds a new export service from an empty ConnectionsService and the shared
     * statuses, then sends all entries as one session report.
     */
    private fun export(useBulkRequests: Boolean, vararg entries: JournalTestExecutionStatusEntry) = runBlocking {
        TestRailExportService(KotlinxSerializationService(), object : ConnectionsService {}, statuses, InputOutputDispatcher())
            .exportSessionReport(SessionReport(Journal(entries.toList())), TestRailExportSettings(connection(), useBulkRequests), Lifetime.Eternal, ProgressListener)
    }

    @Test
    fun `a test result's status is exported by name and read back, and an unknown status fails`() = runBlocking {
        val run = DynamicTestRun(Run().setId(438).setName("Sandbox run"), "Sandbox run", "dynamicTestRun", 9)
        val loginWorks = (service.import(settings(), run, ProgressListener).syncedTmsElements.single() as ImportedTestRun).importedTests.first()
        // The positive default resolves to "passed", which the server then stores as status id 1
        // on test 1000.
        val exported = service.export(settings(), loginWorks.newStatus(statuses.defaultForPositiveOutcome), ProgressListener)
        assertEquals("passed", (exported.syncedTmsElements.single() as ImportedTestExecutionResult).status.name)
        assertEquals(1, statusOnServer(1000))
        val case = TestCase("Login works")
        // Changing the status with newStatus keeps the same related test case instance.
        assertSame(case, ImportedTestExecutionResult(1000, 9, "Login works", inReview, loginWorks.agent, case).newStatus(inReview).relatedTestCase)

        val failure = assertThrows<IllegalStateException> { runBlocking { service.export(settings(), loginWorks.newStatus(inReview), ProgressListener) } }
        assertEquals("Cannot find TestRail status with name: 'in_review", failure.message)
    }

    @Test
    fun `a session report is sent in one bulk request per run, with errors for unusable entries`() {
        // Entries d to g each break one rule; a, b and c are valid.
        val passed = statuses.fromString("passed")
        val result = export(
            true,
            entry("a", passed, *ids(438, 1001, 101)),
            entry("b", statuses.fromString("failed"), *ids(438, 1005, 105)),
            entry("c", statuses.fromString("retest"), *ids(442, 1020, 110)),
            entry("d", passed, "testrail_run_id" to "438", "testrail_case_id" to "102"),
            entry("e", passed, "testrail_run_id" to "438", "testrail_test_id" to "12a", "testrail_case_id" to "102"),
            entry("f", passed, *ids(9999, 1, 1)),
            entry("g", inReview, *ids(438, 1003, 103)),
        )
        // d has no test id and e has a non-numeric one, so both fail the metadata check. g's
        // status has no remote match. f's run 9999 is reported as not found. None of these stops
        // the other entries.
        assertEquals(
            listOf(
                "For test with id = \"d\", metadata is incomplete: runId = 438, testId = null, caseId = 102",
                "For test with id = \"e\", metadata is invalid: runId = 438, testId = 12a, caseId = 102",
                "For test with id = \"g\", no remote status can be found for local name \"in_review\"",
                "Test run with id = 9999 not found",
            ),
            result.errors
        )
        // a, b and c are stored as 1, 5 and 4, while test 1003 keeps status 2 because entry g was
        // rejected.
        assertEquals(listOf(1, 5, 4, 2), listOf(1001, 1005, 1020, 1003).map(::statusOnServer))
        // The first result of test 1001 is the one just written: its comment is entry a's summary,
        // and it is assigned to user id 1.
        val newest = withTestRail(connection()) { testResults(1001)!!.first() }
        assertEquals(listOf("summary of a", 1), listOf(newest.comment, newest.assignedtoId))
    }

    @Test
    fun `without bulk requests each result is sent on its own, and a failing one is reported`() {
        val result = export(
            false,
            entry("a", statuses.fromString("failed"), *ids(442, 1021, 111)),
            entry("b", statuses.fromString("passed"), *ids(526, 1100, 200)),
            entry("c", statuses.fromString("passed"), *ids(526, 77777, 201)),
        )
        // The first two results are stored even though the third names test 77777 and fails in its
        // own request.
        assertEquals(listOf(5, 1), listOf(1021, 1100).map(::statusOnServer))
        assertEquals(1, result.exceptions.size)
        // The failure appears in both lists: the single exception's message is also the single
        // error string.
        assertEquals(result.exceptions.single().message, result.errors.single())
    }
}
