/*
 * Imports tests from a TestRail server and exposes project, plan, run and metadata listings for
 * that server. Each import entry point first builds a status provider from the server's status
 * list, falling back to a fixed default set, then creates a DefaultTestsImportResult. It then runs
 * the real import inside withTestRail. TestRailException and IOException raised during that import
 * are recorded on the result instead of being thrown. The suspend import override picks the plan,
 * run or whole-server path from the kind of element it is given.
 */
package com.jetbrains.integrations.testrail.imports

import com.codepine.api.testrail.TestRailException
import com.codepine.api.testrail.model.Project
import com.jetbrains.collections.toUnmodifiableMap
import com.jetbrains.connections.ConnectionSettings
import com.jetbrains.integrations.core.ProgressListener
import com.jetbrains.integrations.core.imports.DefaultTestsImportResult
import com.jetbrains.integrations.core.imports.ImportService
import com.jetbrains.integrations.core.imports.TestsImportResult
import com.jetbrains.integrations.core.imports.TmsElement
import com.jetbrains.integrations.core.imports.TmsProjectDescriptor
import com.jetbrains.integrations.core.imports.TmsTestPlanDescriptor
import com.jetbrains.integrations.core.imports.TmsTestRunDescriptor
import com.jetbrains.integrations.core.imports.settings.ImportServiceSettingsFactory
import com.jetbrains.integrations.core.imports.settings.ImportSettings
import com.jetbrains.integrations.testrail.TESTRAIL_SERVICE_ID
import com.jetbrains.integrations.testrail.TestRailConnectionSettings
import com.jetbrains.integrations.testrail.imports.settings.TestRailImportServiceSettingsFactory
import com.jetbrains.integrations.testrail.imports.settings.TestRailImportSettings
import com.jetbrains.integrations.testrail.model.TestRailProjectWrapper
import com.jetbrains.integrations.testrail.withTestRail
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.serialization.JsonSerializationService
import com.jetbrains.test.assist.model.sessions.guided.controllers.AvailableTestExecutionStatusesProvider
import com.jetbrains.test.assist.model.sessions.guided.controllers.TestRailTestExecutionStatus
import com.jetbrains.tests.specification.dynamic.StatusColor
import java.io.IOException
import java.net.UnknownHostException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import org.apache.log4j.Logger

/**
 * The constructor needs the serialization service only to register serializers; the instance keeps
 * no reference to it.
 */
class TestRailImportService(serializationService: JsonSerializationService) :
    ImportService {
    override val id: String = TESTRAIL_SERVICE_ID
    override val name: String = "TestRail"
    override val settingsFactory: ImportServiceSettingsFactory = TestRailImportServiceSettingsFactory()

    init {
        // Runs once per instance, so TestRail connection settings become serializable through this
        // service as soon as the import service is constructed.
        TestRailConnectionSettings.addSerializersTo(serializationService)
    }

    internal val cache = InMemoryTsfCache()

    /**
     * Imports one test plan and reports progress from 0.0 to 1.0. Only TestRailException and
     * IOException thrown inside withTestRail are caught and stored on the returned result, and any
     * other exception propagates to the caller.
     */
    fun importPlan(
        settings: ImportSettings,
        testPlanDescriptor: TmsTestPlanDescriptor,
        importLifetime: Lifetime = Lifetime.Eternal,
        progressListener: ProgressListener = ProgressListener
    ): TestsImportResult {
        // Throws IllegalArgumentException for settings of another service; after this check the
        // settings are smart-cast, which gives access to connection.
        require(settings is TestRailImportSettings)
        val name = testPlanDescriptor.name
        val connectionSettings = settings.connection
        // Statuses are loaded in a separate withTestRail call before the import. IOException is
        // handled inside that call, but a TestRailException from it is raised before the try block
        // below.
        val statusProvider = getAvailableStatuses(connectionSettings)
        val importResult = DefaultTestsImportResult(statusProvider).apply { this.name = name }

        progressListener.progress(0.0)
        try {
            withTestRail(connectionSettings) {
                // Calls the overload that takes the TestRail receiver as its first argument, not
                // this method itself, so there is no recursion here.
                importPlan(
                    this,
                    settings,
                    statusProvider,
                    testPlanDescriptor,
                    progressListener,
                    importLifetime,
                    importResult
                )
            }
            // Reached only when the import finished without an exception. On failure the listener
            // gets a message instead, and the numeric progress stays at its last reported value.
            progressListener.progress(1.0)
        } catch (tre: TestRailException) {
            importResult.onError(tre)
            progressListener.progress { "TestRail import failed: ${tre.message}" }
        } catch (ioe: IOException) {
            importResult.onError(ioe)
            progressListener.progress { "TestRail import failed: ${ioe.message}" }
        }
        return importResult
    }

    /**
     * Same flow as importPlan for a single run. deepRefresh is passed through unchanged, and the
     * suspend import override always sets it to true.
     */
    fun importRun(
        settings: ImportSettings,
        testRunDescriptor: TmsTestRunDescriptor,
        deepRefresh: Boolean = false,
        importLifetime: Lifetime = Lifetime.Eternal,
        progressListener: ProgressListener = ProgressListener
    ): TestsImportResult {
        require(settings is TestRailImportSettings)
        val name = testRunDescriptor.name
        val connectionSettings = settings.connection
        val statusProvider = getAvailableStatuses(connectionSettings)
        val importResult = DefaultTestsImportResult(statusProvider).apply { this.name = name }

        progressListener.progress(0.0)
        try {
            withTestRail(connectionSettings) {
                importRun(
                    this, settings, statusProvider, testRunDescriptor, progressListener, importLifetime,
                    deepRefresh, importResult
                )
            }

            progressListener.progress(1.0)
        } catch (tre: TestRailException) {
            importResult.onError(tre)
            progressListener.progress { "TestRail import failed: ${tre.message}" }
        } catch (ioe: IOException) {
            importResult.onError(ioe)
            progressListener.progress { "TestRail import failed: ${ioe.message}" }
        }
        return importResult
    }

    /**
     * Imports everything reachable with the given settings. Unlike the plan and run paths it sends
     * no initial 0.0 progress and no failure message, so errors are visible only on the returned
     * result.
     */
    fun import(
        settings: ImportSettings,
        importLifetime: Lifetime = Lifetime.Eternal,
        progressListener: ProgressListener = ProgressListener
    ): TestsImportResult {
        require(settings is TestRailImportSettings)
        val connectionSettings = settings.connection
        // Logs the URL and the user name, but not the password or key.
        logger.info("Connecting to <${connectionSettings.url}> as <${connectionSettings.user}>...")
        val statuses = getAvailableStatuses(connectionSettings)
        val importResult = DefaultTestsImportResult(statuses)
            .apply { this.name = "Import from TestRail in progress..." }
        try {
            withTestRail(connectionSettings) {
                importAll(this, settings, statuses, progressListener, importLifetime, importResult)
            }
            progressListener.progress(1.0) { "Import done" }
        } catch (tre: TestRailException) {
            importResult.onError(tre)
        } catch (ioe: IOException) {
            importResult.onError(ioe)
        }
        return importResult
    }

    /**
     * Builds a status map keyed by each server status label. For example, a server that returns
     * the labels Passed and Failed gives a two-entry map. If the server returns no statuses or the
     * request fails with IOException, the map is empty and the four defaults are used instead.
     */
    private fun getAvailableStatuses(connection: TestRailConnectionSettings): AvailableTestExecutionStatusesProvider {
        val testStatuses = mutableMapOf<String, TestRailTestExecutionStatus>()
        try {
            withTestRail(connection) { testStatuses.putAll(client.statusService.all.map { status ->
                status.label to status.toTestExecutionStatus()
            }) }
        } catch (ioe: IOException) {
            // Logs the full stack trace only when debug logging is enabled, and only the exception
            // text otherwise; both cases log at warn level.
            if (logger.isDebugEnabled) {
                logger.warn("Failed to get TestRail statuses from <${connection.url}>", ioe)
            } else {
                logger.warn("Failed to get TestRail statuses from <${connection.url}>: $ioe")
            }
        }
        // Covers both a failed request and a server that returned an empty status list.
        if (testStatuses.isEmpty()) {
            logger.info("Using TestRail default system statuses.")
            testStatuses.putAll(DEFAULT_SYSTEM_STATUSES)
        }
        return TestRailAvailableTestExecutionStatusesProvider(testStatuses)
    }

    /**
     * The run check comes first, and a null or unrecognised element triggers a full import. Run
     * imports reached through this method always use deepRefresh = true.
     */
    override suspend fun import(
        settings: ImportSettings,
        tmsElementToQuery: TmsElement?,
        importLifetime: Lifetime,
        progressListener: ProgressListener
    ): TestsImportResult {
        return when(tmsElementToQuery) {
            is TmsTestRunDescriptor -> importRun(settings, tmsElementToQuery, true, importLifetime, progressListener)
            is TmsTestPlanDescriptor -> this.importPlan(settings, tmsElementToQuery, importLifetime, progressListener)
            else -> this.import(settings, importLifetime, progressListener)
        }
    }

    /**
     * Checks the connection by requesting the status list and ignoring the response. The callbacks
     * run in the given context.
     */
    override suspend fun validateConnection(
        settings: ConnectionSettings,
        context: CoroutineContext,
        onSuccess: suspend CoroutineScope.() -> Unit,
        onFailure: suspend CoroutineScope.(String) -> Unit
    ) {
        try {
            // The cast is inside the try block, so settings of another type cause a
            // ClassCastException. The generic handler below catches it and reports it through
            // onFailure.
            withTestRail(settings as TestRailConnectionSettings) {
                client.statusService.all
            }
            return withContext(context, onSuccess)
        } catch (uhe: UnknownHostException) {
            logger.error(uhe.message, uhe)
            return withContext(context) { onFailure("Unknown server: ${uhe.message}") }
        } catch (e: Exception) {
            logger.error(e.message, e)
            return withContext(context) {
                onFailure("Failed to retrieve authentication token.\nCause:\n${e.message}")
            }
        }
    }

    /**
     * The cast happens outside any try block, so settings of another type throw a
     * ClassCastException to the caller. Each remaining project is wrapped so it can be passed back
     * to loadTestPlansAndRuns.
     */
    override suspend fun loadProjects(connectionSettings: ConnectionSettings): List<TmsProjectDescriptor> {
        return withTestRail(connectionSettings as TestRailConnectionSettings) {
            // skip projects in single-repository suite mode
            client.projectService.allProjects.filterNot { it.suiteMode == Project.SINGLE_REPOSITORY }
                .map {
                    TestRailProjectWrapper(it)
                }
        }
    }

    override suspend fun loadTestPlansAndRuns(
        projectDescriptor: TmsProjectDescriptor,
        connectionSettings: ConnectionSettings
    ): List<TmsElement> {
        require(connectionSettings is TestRailConnectionSettings)
        // loadTestPlansAndRuns accepts only descriptors produced by loadProjects, because it needs
        // the wrapped TestRail project through delegate.
        require(projectDescriptor is TestRailProjectWrapper)
        return withTestRail(connectionSettings) { client.getProjectPlansAndRuns(projectDescriptor.delegate) }
    }

    override suspend fun getMetaDataDescription(connectionSettings: ConnectionSettings): Map<String, Map<String, String>> {
        require(connectionSettings is TestRailConnectionSettings)
        return withTestRail(connectionSettings) {
            // Returns whatever the client's test service reports, opening a fresh connection for
            // each call.
            this.client.testService.availableMetaDescription()
        }
    }

    companion object {
        /**
         * Also used by other code in this package, because it is internal rather than private.
         */
        internal val logger = Logger.getLogger(TestRailImportService::class.java)

        /**
         * Insertion order is kept, so the fallback statuses appear in the order listed. The map is
         * frozen before use. Its keys are status names, while server statuses are keyed by label.
         */
        private val DEFAULT_SYSTEM_STATUSES = LinkedHashMap<String, TestRailTestExecutionStatus>().apply {
            // A local helper called as a plain function on the map being built. It keys each entry
            // by status.name, so adding a second status with the same name replaces the first.
            fun MutableMap<String, TestRailTestExecutionStatus>.plusAssign(status: TestRailTestExecutionStatus) {
                put(status.name, status)
            }
            plusAssign(TestRailTestExecutionStatus("passed", color = StatusColor(0x3CB850)))
            plusAssign(TestRailTestExecutionStatus("blocked", color = StatusColor(0x595959)))
            plusAssign(TestRailTestExecutionStatus("retest",  color = StatusColor(0xFCC200)))
            plusAssign(TestRailTestExecutionStatus("failed",  color = StatusColor(0xE40046)))
        }.toUnmodifiableMap()
    }
}
