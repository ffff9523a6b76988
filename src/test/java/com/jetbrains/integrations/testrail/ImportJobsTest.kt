/*
 * Tests importing from TestRail through the integration service and through the import service,
 * whose deprecation warnings are suppressed. The tests cover listing projects, plans and runs,
 * checking connections, and loading statuses, including the fallback used when the server cannot
 * be reached. They also cover importing a whole project with nested sections and steps, reporting
 * progress, cancelling, and how errors surface. Several tests feed the same plan or run to both
 * services and check that the results match. The last tests cover case field metadata and building
 * settings from field values, system properties and descriptor defaults.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRailException
import com.jetbrains.connections.ConnectionSettings
import com.jetbrains.integrations.core.ImportedTestCaseExecutionResult
import com.jetbrains.integrations.core.ImportedTestPlan
import com.jetbrains.integrations.core.ImportedTestRun
import com.jetbrains.integrations.core.ImportedTestSuite
import com.jetbrains.integrations.core.ProgressListener
import com.jetbrains.integrations.core.TmsTestPlan
import com.jetbrains.integrations.core.TmsTestRun
import com.jetbrains.integrations.core.imports.DefaultTestsImportResult
import com.jetbrains.integrations.testrail.imports.TestRailAvailableTestExecutionStatusesProvider
import com.jetbrains.integrations.testrail.imports.TestRailImportService
import com.jetbrains.integrations.testrail.imports.settings.CustomFieldRules
import com.jetbrains.integrations.testrail.imports.settings.TestRailImportContent
import com.jetbrains.integrations.testrail.imports.settings.TestRailImportServiceSettingsFields
import com.jetbrains.integrations.testrail.imports.settings.TestRailIntegrationSettings
import com.jetbrains.integrations.testrail.model.TestRailProjectWrapper
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.serialization.KotlinxSerializationService
import com.jetbrains.test.assist.model.sessions.guided.controllers.TestRailTestExecutionStatus
import com.jetbrains.tests.specification.TestSuite
import com.jetbrains.tests.specification.dynamic.StatusColor
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.PolymorphicSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

@Suppress("DEPRECATION")
class ImportJobsTest : StandInTest() {

    private val service = TestRailIntegrationService(KotlinxSerializationService())
    private val importService = TestRailImportService(KotlinxSerializationService())

    /**
     * Casts each synced element to a project wrapper, so the test fails with ClassCastException if
     * any other element type comes back.
     */
    private fun projectIds(elements: List<Any>) = elements.map { (it as TestRailProjectWrapper).raw.id }

    @Test
    fun `projects are listed by id by the integration service and by name by the import service`() = runBlocking {
        assertEquals(listOf(9, 10, 11), projectIds(service.loadProjects(connection()).syncedTmsElements))
        assertEquals(listOf("Old (completed)", "Sandbox", "Single Suite"), importService.loadProjects(connection()).map { it.name })
    }

    @Test
    fun `a project's plans come before its runs`() = runBlocking {
        // Project 9 is the project that most of the later tests import.
        val project = importService.loadProjects(connection()).first { it.projectId == 9 }
        val plansAndRuns = importService.loadTestPlansAndRuns(project, connection())
        // Both plans are listed before both runs, each group keeping the order the service
        // returns.
        assertEquals(listOf("Release 1", "Release 0.9", "Sandbox run", "Regression run"), plansAndRuns.map { it.name })
        assertEquals(listOf(true, true, false, false), plansAndRuns.map { it is TmsTestPlan })
    }

    @Test
    fun `a connection check reports success, a wrong password and an unknown host`() = runBlocking {
        // Records either "ok" or the failure message in call order, so indexes 0 to 2 match the
        // three checks below.
        val outcomes = mutableListOf<String?>()
        // The outcome goes through the two callbacks instead of being thrown.
        suspend fun check(settings: ConnectionSettings) = importService.validateConnection(
            settings, Dispatchers.Default, { outcomes += "ok" }, { message -> outcomes += message })
        check(connection())
        check(connection(password = "wrong"))
        // The reserved .invalid domain never resolves, so this check fails at name lookup.
        check(connection(url = "http://testrail.invalid/"))
        assertEquals("ok", outcomes[0])
        assertTrue(outcomes[1]!!.startsWith("401 - Authentication failed"), outcomes[1])
        assertTrue(outcomes[2]!!.startsWith("Unknown host: testrail.invalid"), outcomes[2])
    }

    @Test
    fun `statuses come from the server, or from the defaults when it cannot be reached`() = runBlocking {
        val statuses = service.updateStatuses(settings())
        // This is the server's own list, in the order served, including a custom status.
        assertEquals(listOf("passed", "blocked", "untested", "retest", "failed", "custom_status1"), statuses.availableStatuses.map { it.name })
        assertEquals("retest", statuses.fromString("retest").name)
        // Binding to port 0 and closing the socket leaves a local port with nothing listening on
        // it.
        val closedPort = ServerSocket(0).use { it.localPort }
        val unreachable = TestRailIntegrationSettings(connection(url = "http://localhost:$closedPort/"), 9)
        // With no server to reach, the provider holds four built-in statuses instead.
        assertEquals(listOf("passed", "blocked", "retest", "failed"), service.updateStatuses(unreachable).availableStatuses.map { it.name })
        // This map has no "passed", so both the positive default and an unknown name fall back to
        // the first status that is neither "passed" nor "failed". "failed" is skipped, so "retest"
        // wins.
        val withoutPassed = TestRailAvailableTestExecutionStatusesProvider(listOf("failed", "retest").associateWith { TestRailTestExecutionStatus(it, color = StatusColor(0)) })
        assertEquals(listOf("retest", "retest"), listOf(withoutPassed.defaultForPositiveOutcome, withoutPassed.fromString("unknown")).map { it.name })
    }

    @Test
    fun `a whole project imports its suites, nested sections, cases with steps, plans and runs`() = runBlocking {
        // With BOOLEANS_AS_TAGS, checkbox fields become tags: the first case gets "smoke" and the
        // second gets none.
        val settings = TestRailIntegrationSettings(connection(), 9, customFieldRules = CustomFieldRules.BOOLEANS_AS_TAGS)
        val elements = service.import(settings, ProgressListener).syncedTmsElements
        // The first element is the project imported as a suite; its children are TestRail suites,
        // and the levels below them are sections.
        val project = elements.first() as ImportedTestSuite
        assertEquals(listOf("Master", "Regression"), project.suites.map { it.title })
        val master = project.suites.first()
        assertEquals(listOf("Login", "Session"), master.suites.map { it.title })
        val login = master.suites.first()
        assertEquals(listOf("Password", "Two-factor"), login.suites.map { it.title })
        assertEquals(listOf("Reset"), login.suites.first().suites.map { it.title })

        // Destructuring takes the first two cases of the Login section.
        val (loginWorks, wrongPassword) = login.testCases
        // The specification id adds a prefix to the case id, while the metadata keeps the bare id
        // as a string.
        assertEquals("CASE-100", loginWorks.specificationId)
        assertEquals("100", loginWorks.metadata["testrail_case_id"])
        assertEquals("1", loginWorks.metadata["automation_type"])
        assertEquals(listOf("smoke"), loginWorks.tags)
        assertEquals(emptyList<Any>(), wrongPassword.tags)
        // Steps are flattened into one list of strings prefixed by step kind, and markdown in the
        // step text is kept as it is.
        assertEquals(
            listOf("ARRANGE User **exists**.", "ACT Open", "ACT Log in", "ACT Open page", "ASSERT Page shown",
                "ACT Enter creds", "ASSERT Logged in", "ASSERT Logged in"),
            loginWorks.steps.map { it.toString() })
        // A step can hold sub-steps; here "Enter credentials" holds two.
        val credentials = wrongPassword.steps.first { it.text == "Enter credentials" }
        assertEquals(listOf("user name: `tess`", "a *wrong* password"), credentials.steps.map { it.text })

        // Plans and runs follow the project element in the same list.
        assertEquals(listOf("Release 1", "Release 0.9"), elements.filterIsInstance<ImportedTestPlan>().map { it.name })
        assertEquals(listOf("Sandbox run", "Regression run"), elements.filterIsInstance<ImportedTestRun>().map { it.name })
    }

    @Test
    fun `the content setting selects the stages, and an unknown project fails`(): Unit = runBlocking {
        // With plans and runs turned off, only the project element is left.
        val suitesOnly = TestRailIntegrationSettings(connection(), 9, content = TestRailImportContent(loadTestPlans = false, loadTestRuns = false))
        assertEquals(listOf("Sandbox"), service.import(suitesOnly, ProgressListener).syncedTmsElements.map { it.name })
        // Project 99 does not exist on the server, so the import throws instead of returning an
        // empty result.
        val failure = assertThrows<IllegalStateException> { runBlocking { service.import(settings(99), ProgressListener) } }
        assertEquals("Failed to find project with specified id:99", failure.message)
    }

    @Test
    fun `an import reports progress per suite and section slice, and a cancelled one stops early and says so`() = runBlocking {
        // Keeps the last ratio reported for each status text, so a text reported twice keeps only
        // its final value.
        val reported = mutableMapOf<String, Double?>()
        service.import(settings(), object : ProgressListener {
            override fun progress(ratio: Double?, lazyStatusText: () -> CharSequence?) {
                reported[lazyStatusText().toString()] = ratio
            }
        })
        // Suite 2 of 2 starts at half way; section 5 of 5 of the first suite at 4/5 of its half.
        assertEquals(listOf(0.5, 0.4), listOf(reported["Importing suite Regression"], reported["Importing section Session"]))

        // This listener reports itself as cancelled from the start.
        val cancelled = object : ProgressListener {
            override val isCanceled = true
            override fun progress(ratio: Double?, lazyStatusText: () -> CharSequence?) = Unit
        }
        val result = service.import(settings(), cancelled)
        // A cancelled import still returns a result, flagged as cancelled and holding no elements.
        assertTrue(result.isCanceled)
        assertEquals(emptyList<Any>(), result.syncedTmsElements)
    }

    @Test
    fun `the import service gives a named result, and an unreachable server lands in its errors`() = runBlocking {
        // Passing null as the element imports the whole configured project.
        val result = importService.import(settings(), null, Lifetime.Eternal, ProgressListener) as DefaultTestsImportResult
        assertEquals("TestRail project Sandbox", result.name)
        // The result holds one suite, which is the project, plus two plans and two runs.
        assertEquals(listOf(1, 2, 2), listOf(result.suites.size, result.plans.size, result.runs.size))
        assertEquals(emptyList<Any>(), result.errors)

        val closedPort = ServerSocket(0).use { it.localPort }
        val unreachable = TestRailIntegrationSettings(connection(url = "http://localhost:$closedPort/"), 9)
        // A refused connection is returned as an IOException in errors, not thrown.
        assertTrue(importService.import(unreachable, null, Lifetime.Eternal, ProgressListener).errors.single() is java.io.IOException)
        // Statuses are loaded first, and only their I/O failures are caught.
        assertThrows<TestRailException> {
            // Wrong credentials make import throw TestRailException to the caller.
            importService.import(TestRailIntegrationSettings(connection(password = "wrong"), 9), null, Lifetime.Eternal, ProgressListener)
        }
        // Makes the block return Unit instead of the value of assertThrows, so the test method
        // returns nothing.
        Unit
    }

    @Test
    fun `a plan imports the suites of its runs' cases with their test ids, through both services`() = runBlocking {
        val project = importService.loadProjects(connection()).first { it.projectId == 9 }
        val plan = importService.loadTestPlansAndRuns(project, connection()).first { it.name == "Release 1" }
        // Collects test ids depth first: a suite's own cases come before those of its child
        // suites.
        fun TestSuite.testIds(): List<String?> = testCases.map { it.metadata["testrail_test_id"] } + suites.flatMap { it.testIds() }
        // The same assertions run on the integration service's result and on the import service's
        // result.
        for (hierarchies in listOf(
            service.import(settings(), plan, ProgressListener).syncedTmsElements.map { it as TestSuite },
            importService.import(settings(), plan, Lifetime.Eternal, ProgressListener).suites,
        )) {
            // "Master" appears twice, so the hierarchies are kept apart and not merged by suite
            // name.
            assertEquals(listOf("Master", "Master", "Regression"), hierarchies.map { it.title })
            // Each hierarchy holds only the test ids that belong to it, in the depth-first order
            // given by testIds.
            assertEquals(listOf(listOf("1010", "1011", "1012"), listOf("1013", "1014", "1015"), listOf("1016")), hierarchies.map { it.testIds() })
        }
    }

    @Test
    fun `a run imports one result per test, linked to its case once the case is imported`() = runBlocking {
        val project = importService.loadProjects(connection()).first { it.projectId == 9 }
        val run = importService.loadTestPlansAndRuns(project, connection()).first { it is TmsTestRun && it.name == "Sandbox run" }
        // This fresh service has imported no cases yet, so the first run import has nothing to
        // link results to.
        val service = TestRailIntegrationService(KotlinxSerializationService())
        val before = (service.import(settings(), run, ProgressListener).syncedTmsElements.single() as ImportedTestRun).importedTests
        val deprecated = (importService.import(settings(), run, Lifetime.Eternal, ProgressListener).runs.single() as ImportedTestRun).importedTests
        for (results in listOf(before, deprecated)) {
            assertEquals(listOf("failed", "untested", "passed", "blocked", "custom_status1", "untested"), results.map { it.status.name })
            // The second result's agent is named "N/A".
            assertEquals(listOf("Tess Tester", "N/A"), results.take(2).map { it.agent.name })
        }
        assertNull(before.first().relatedTestCase)

        // Importing the whole project through this same service lets the next run import link each
        // result to its case.
        service.import(settings(), ProgressListener)
        val after = (service.import(settings(), run, ProgressListener).syncedTmsElements.single() as ImportedTestRun).importedTests
        assertEquals("Login works", (after.first() as ImportedTestCaseExecutionResult).relatedTestCase?.title)
    }

    @Test
    fun `case fields are described by their labels, and elements by their TestRail ids`() = runBlocking {
        val description = service.getMetaDataDescription(connection())
        assertEquals("Preconditions", description.getCaseFieldLabel("preconds"))
        // A field with no label falls back to a name built from its key, as "custom_x" gives
        // "custom x".
        assertEquals("custom x", description.getCaseFieldLabel("custom_x"))
        // Of these three keys, only "smoke" counts as a case field.
        assertEquals(listOf(false, true, false), listOf("preconds", "smoke", "testrail_case_id").map { description.isCaseField(it) })
        val project = service.import(settings(), ProgressListener).syncedTmsElements.first() as TestSuite
        val loginWorks = project.suites.first().suites.first().testCases.first()
        // Returns the TestRail case id of the imported case, "100".
        assertEquals("100", description.getTmsCaseIs(loginWorks))
    }

    @Test
    fun `settings are built from field values and defaults, and connections survive serialization`() {
        val factory = service.settingsFactory
        val fields = TestRailImportServiceSettingsFields
        // These properties feed the defaults of the login and password descriptors; they are
        // cleared in finally so no later test sees them.
        System.setProperty(KEY_TESTRAIL_USER, "other@mail.example")
        System.setProperty(KEY_TESTRAIL_PASSWORD, "other-secret")
        val connection = try {
            // The URL is given, the login is mapped to null and the password is left out, so both
            // of the last two fall back to the properties set above.
            factory.getConnectionSettings(mapOf(fields.urlDescriptor to server.url, fields.loginDescriptor to null)) as TestRailConnectionSettings
        } finally {
            System.clearProperty(KEY_TESTRAIL_USER)
            System.clearProperty(KEY_TESTRAIL_PASSWORD)
        }
        assertEquals(listOf(server.url, "other@mail.example", "other-secret"), listOf(connection.url, connection.user, connection.password))
        // Only the project id is given, so the destination package takes its default.
        val settings = factory.getIntegrationSettings(connection, mapOf(fields.projectId to 9)) as TestRailIntegrationSettings
        assertEquals(9, settings.projectId)
        assertEquals("com.jetbrains.tests", settings.destinationPackage)
        // An explicit null project id gives settings with a null project id.
        assertNull((factory.getIntegrationSettings(connection, mapOf(fields.projectId to null)) as TestRailIntegrationSettings).projectId)

        val serialization = KotlinxSerializationService()
        // The instance is discarded; the round trip below runs after the service has been built
        // with this same serialization service.
        TestRailIntegrationService(serialization)
        val serializer = PolymorphicSerializer(ConnectionSettings::class)
        // Encodes through the polymorphic ConnectionSettings serializer and decodes back, so the
        // concrete type must be recoverable from the JSON.
        val copy = serialization.json.decodeFromString(serializer, serialization.json.encodeToString(serializer, connection)) as TestRailConnectionSettings
        // The password is compared too, so it also survives the round trip.
        assertEquals(listOf(connection.url, connection.user, connection.password), listOf(copy.url, copy.user, copy.password))
    }
}
