/*
 * Imports tests from a TestRail server into a DefaultTestsImportResult, picking a single run, a
 * plan or everything depending on the element the caller selected. Each import path first builds a
 * status provider from the server's statuses, or from built-in defaults when none load. It then
 * names the result, runs an action inside withTestRail that receives the result, and reports
 * progress. TestRail and IO errors are recorded on the returned result instead of propagating.
 * Connection checks, project and plan/run listing and metadata loading each hand a loader to
 * withTestRail, and construction registers the connection-settings serializers.
 */
package com.jetbrains.integrations.testrail.imports

import com.codepine.api.testrail.TestRailException
import com.jetbrains.collections.toUnmodifiableMap
import com.jetbrains.connections.ConnectionSettings
import com.jetbrains.integrations.core.MetadataDescription
import com.jetbrains.integrations.core.ProgressListener
import com.jetbrains.integrations.core.TmsElement
import com.jetbrains.integrations.core.TmsProject
import com.jetbrains.integrations.core.TmsTestPlan
import com.jetbrains.integrations.core.TmsTestRun
import com.jetbrains.integrations.core.imports.DefaultTestsImportResult
import com.jetbrains.integrations.core.imports.ImportService
import com.jetbrains.integrations.core.imports.TestsImportResult
import com.jetbrains.integrations.core.settings.IntegrationSettings
import com.jetbrains.integrations.core.settings.TmsIntegrationServiceSettingsFactory
import com.jetbrains.integrations.testrail.TESTRAIL_SERVICE_ID
import com.jetbrains.integrations.testrail.TestRailConnectionSettings
import com.jetbrains.integrations.testrail.imports.settings.TestRailImportServiceSettingsFactory
import com.jetbrains.integrations.testrail.imports.settings.TestRailIntegrationSettings
import com.jetbrains.integrations.testrail.model.TestRailProjectWrapper
import com.jetbrains.integrations.testrail.withTestRail
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.serialization.JsonSerializationService
import com.jetbrains.test.assist.model.sessions.guided.controllers.TestRailTestExecutionStatus
import com.jetbrains.tests.specification.dynamic.AvailableTestExecutionStatusesProvider
import com.jetbrains.tests.specification.dynamic.StatusColor

import java.io.IOException
import java.net.UnknownHostException
import java.util.LinkedHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

import org.apache.log4j.Logger

import kotlin.coroutines.CoroutineContext

@Deprecated("Use TestRailIntegrationService")
open class TestRailImportService(serializationService: JsonSerializationService) : ImportService {

    override val id: String = TESTRAIL_SERVICE_ID
    override val name = "TestRail"

    override val settingsFactory: TmsIntegrationServiceSettingsFactory = TestRailImportServiceSettingsFactory()

    override suspend fun import(
        settings: IntegrationSettings,
        tmsElementToQuery: TmsElement?,
        importLifetime: Lifetime,
        progressListener: ProgressListener
    ): TestsImportResult {
        // Runs are matched before plans, so an element that is both is imported as a run. A null
        // or any other element falls through to the full import.
        return when (tmsElementToQuery) {
            is TmsTestRun -> {
                importRun(settings, tmsElementToQuery, importLifetime, progressListener)
            }
            is TmsTestPlan -> {
                importPlan(settings, tmsElementToQuery, importLifetime, progressListener)
            }
            else -> {
                import(settings, importLifetime, progressListener)
            }
        }
    }

    @Suppress("unused")
    fun importPlan(settings: IntegrationSettings, testPlan: TmsTestPlan, importLifetime: Lifetime = Lifetime.Eternal, progressListener: ProgressListener = ProgressListener): TestsImportResult {
        // Throws IllegalArgumentException for another integration's settings; the smart cast it
        // gives is what makes settings.connection a TestRailConnectionSettings.
        require(settings is TestRailIntegrationSettings)

        val name = testPlan.name
        val connectionSettings = settings.connection

        // This runs outside the try below, so the status lookup happens before any progress is
        // reported.
        val statusProvider = this.getAvailableStatuses(connectionSettings)
        val importResult = DefaultTestsImportResult(statusProvider).apply {
            this.name = name
        }

        progressListener.progress(0.0)
        try {
            // importResult is handed to the action, so the contents of the returned result come
            // from that action.
            withTestRail(connectionSettings, importPlanAction(this, settings, statusProvider, testPlan, progressListener, importLifetime, importResult))
            // Reached only when the action finishes without throwing; on a caught error progress
            // keeps its last value and only the status text changes.
            progressListener.progress(1.0)
        } catch (tre: TestRailException) {
            // The caller still gets importResult back, carrying the recorded error instead of an
            // exception.
            importResult.onError(tre)
            progressListener.progress(lazyStatusText = importPlanTreMessage(tre))
        } catch (ioe: IOException) {
            importResult.onError(ioe)
            progressListener.progress(lazyStatusText = importPlanIoMessage(ioe))
        }
        return importResult
    }

    @Suppress("unused")
    fun importRun(settings: IntegrationSettings, testRun: TmsTestRun, importLifetime: Lifetime = Lifetime.Eternal, progressListener: ProgressListener = ProgressListener): TestsImportResult {
        require(settings is TestRailIntegrationSettings)

        val name = testRun.name
        val connectionSettings = settings.connection
        val statusProvider = this.getAvailableStatuses(connectionSettings)
        val importResult = DefaultTestsImportResult(statusProvider).apply {
            this.name = name
        }

        // Unlike importPlan, the 0.0 report sits inside the try.
        try {
            progressListener.progress(0.0)
            withTestRail(connectionSettings, importRunAction(this, testRun, settings, statusProvider, progressListener, importLifetime, importResult))
            progressListener.progress(1.0)
        } catch (tre: TestRailException) {
            importResult.onError(tre)
            progressListener.progress(lazyStatusText = importRunTreMessage(tre))
        } catch (ioe: IOException) {
            importResult.onError(ioe)
            progressListener.progress(lazyStatusText = importRunIoMessage(ioe))
        }
        return importResult
    }

    @Suppress("unused")
    fun import(settings: IntegrationSettings, importLifetime: Lifetime = Lifetime.Eternal, progressListener: ProgressListener = ProgressListener): TestsImportResult {
        require(settings is TestRailIntegrationSettings)
        val connectionSettings = settings.connection
        // Only the URL and user name are logged, not any credential.
        logger.info("Connecting to <${connectionSettings.url}> as <${connectionSettings.user}>...")
        val statuses = this.getAvailableStatuses(connectionSettings)
        val importResult = DefaultTestsImportResult(statuses).apply {
            // There is no single run or plan name here, so a placeholder title is used.
            name = "Import from TestRail in progress..."
        }
        try {
            withTestRail(connectionSettings, importAllAction(this, settings, statuses, progressListener, importLifetime, importResult))
            // On a caught error no progress text is set, unlike the plan and run paths, which
            // report an error message.
            progressListener.progress(1.0, importDoneMessage())
        } catch (tre: TestRailException) {
            importResult.onError(tre)
        } catch (ioe: IOException) {
            importResult.onError(ioe)
        }
        return importResult
    }

    override suspend fun validateConnection(
        settings: ConnectionSettings,
        context: CoroutineContext,
        onSuccess: suspend CoroutineScope.() -> Unit,
        onFailure: suspend CoroutineScope.(message: String?) -> Unit
    ) {
        try {
            // The cast sits inside the try, so settings of another type become a
            // ClassCastException reported through onFailure. An exception thrown by onSuccess
            // itself is handled the same way.
            withTestRail(settings as TestRailConnectionSettings, connectionCheck())
            return withContext(context, onSuccess)
        } catch (uhe: UnknownHostException) {
            TestRailImportService.logger.error(uhe.message, uhe)
            return withContext(context, unknownHostFailure(onFailure, uhe))
        } catch (e: Exception) {
            TestRailImportService.logger.error(e.message, e)
            return withContext(context, connectionFailure(onFailure, e))
        }
    }

    /**
     * Unlike validateConnection, a wrong settings type here throws ClassCastException straight to
     * the caller.
     */
    override suspend fun loadProjects(connectionSettings: ConnectionSettings): List<TmsProject> =
        withTestRail(connectionSettings as TestRailConnectionSettings, projectsLoader())

    override suspend fun loadTestPlansAndRuns(
        tmsProject: TmsProject,
        connectionSettings: ConnectionSettings
    ): List<TmsElement> {
        require(connectionSettings is TestRailConnectionSettings)
        require(tmsProject is TestRailProjectWrapper)
        return withTestRail(connectionSettings, testPlansAndRunsLoader(tmsProject))
    }

    override suspend fun getMetaDataDescription(connectionSettings: ConnectionSettings): MetadataDescription {
        require(connectionSettings is TestRailConnectionSettings)
        // The loaded fields are wrapped as-is; any filtering is left to
        // TestRailMetaDataDescription.
        return TestRailMetaDataDescription(withTestRail(connectionSettings, metadataFieldsLoader()))
    }

    internal val cache = InMemoryTsfElementsCache()

    private fun getAvailableStatuses(connection: TestRailConnectionSettings): AvailableTestExecutionStatusesProvider {
        // A LinkedHashMap keeps statuses in the order the loader inserts them, and the provider
        // receives that order.
        val testStatuses = LinkedHashMap<String, TestRailTestExecutionStatus>()
        try {
            withTestRail(connection, statusesLoader(testStatuses))
        } catch (ioe: IOException) {
            // Stack traces are logged only when debug logging is on; otherwise just the exception
            // text goes into the warning.
            if (logger.isDebugEnabled) {
                logger.warn("Failed to get TestRail statuses from <${connection.url}>", ioe)
            } else {
                logger.warn("Failed to get TestRail statuses from <${connection.url}>: $ioe")
            }
        }

        // Defaults apply only when the map is empty, whether from a failed load or a server that
        // returned nothing. If a load fails after inserting, say, two statuses, those two are kept
        // and no defaults are added.
        if (testStatuses.isEmpty()) {
            logger.info("Using TestRail default system statuses.")
            // putAll copies the entries, so the shared default map is never modified by a
            // provider.
            testStatuses.putAll(DEFAULT_SYSTEM_STATUSES)
        }

        return TestRailAvailableTestExecutionStatusesProvider(testStatuses)
    }

    companion object {
        /**
         * Internal so other code in the module can log under this class's logger.
         */
        internal val logger = Logger.getLogger(TestRailImportService::class.java)

        // Built-in TestRail statuses, used when the server's statuses can't be loaded
        private val DEFAULT_SYSTEM_STATUSES: Map<String, TestRailTestExecutionStatus> =
            LinkedHashMap<String, TestRailTestExecutionStatus>().apply {
                // A local helper that keys each status by its name, so adding a second status with
                // the same name would replace the first.
                fun MutableMap<String, TestRailTestExecutionStatus>.plusAssign(status: TestRailTestExecutionStatus) {
                    put(status.name, status)
                }
                // Insertion order passed, blocked, retest, failed is kept by the LinkedHashMap and
                // becomes the fallback order.
                plusAssign(TestRailTestExecutionStatus("passed", color = StatusColor(3979344)))
                plusAssign(TestRailTestExecutionStatus("blocked", color = StatusColor(5855577)))
                plusAssign(TestRailTestExecutionStatus("retest", color = StatusColor(16564736)))
                plusAssign(TestRailTestExecutionStatus("failed", color = StatusColor(14942278)))
            }.toUnmodifiableMap()
    }

    /**
     * This block comes after all property initializers, so registration runs last during
     * construction and before any method can be called on the instance.
     */
    init {
        TestRailConnectionSettings.addSerializersTo(serializationService)
    }
}
