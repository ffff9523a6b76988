/*
 * Connects the integration framework to a TestRail server. It lists projects, imports a whole
 * project or a single plan or run as TMS elements, pushes one test result's status back, and
 * describes the server's case fields. Server calls go through the connection settings'
 * withTestRail block, and TestRailTsfElementsFactory turns the fetched data into TmsElements
 * collected in a BasicTmsIntegrationResult. Execution statuses are kept in the statuses field:
 * updateStatuses and the full import always reload them, while the plan, run and export paths
 * reuse the stored provider once loaded. The same InMemoryTsfElementsCache is passed to every
 * factory this service creates.
 */
package com.jetbrains.integrations.testrail

import com.jetbrains.collections.toUnmodifiableMap
import com.jetbrains.connections.ConnectionSettings
import com.jetbrains.integrations.core.MetadataDescription
import com.jetbrains.integrations.core.ProgressListener
import com.jetbrains.integrations.core.TmsElement
import com.jetbrains.integrations.core.TmsIntegrationResult
import com.jetbrains.integrations.core.TmsIntegrationService
import com.jetbrains.integrations.core.TmsProject
import com.jetbrains.integrations.core.TmsTestPlan
import com.jetbrains.integrations.core.TmsTestResult
import com.jetbrains.integrations.core.TmsTestRun
import com.jetbrains.integrations.core.TmsTestSuite
import com.jetbrains.integrations.core.forEachWithProgress
import com.jetbrains.integrations.core.settings.IntegrationSettings
import com.jetbrains.integrations.core.settings.TmsIntegrationServiceSettingsFactory
import com.jetbrains.integrations.testrail.imports.InMemoryTsfElementsCache
import com.jetbrains.integrations.testrail.imports.TestRailAvailableTestExecutionStatusesProvider
import com.jetbrains.integrations.testrail.imports.TestRailMetaDataDescription
import com.jetbrains.integrations.testrail.imports.codegen.TestRailTsfElementsFactory
import com.jetbrains.integrations.testrail.imports.settings.TestRailImportServiceSettingsFactory
import com.jetbrains.integrations.testrail.imports.settings.TestRailIntegrationSettings
import com.jetbrains.integrations.testrail.model.SuiteIds
import com.jetbrains.integrations.testrail.model.TestRailProjectWrapper
import com.jetbrains.integrations.testrail.model.suiteId
import com.jetbrains.serialization.JsonSerializationService
import com.jetbrains.test.assist.model.sessions.guided.controllers.TestRailTestExecutionStatus
import com.jetbrains.tests.specification.TestExecutionResult
import com.jetbrains.tests.specification.dynamic.AvailableTestExecutionStatusesProvider
import com.jetbrains.tests.specification.dynamic.StatusColor
import java.io.IOException
import org.apache.log4j.Logger

/**
 * Construction registers the TestRail connection serializers with the given service. The instance
 * then keeps mutable status and cache state between calls.
 */
class TestRailIntegrationService(serializationService: JsonSerializationService) : TmsIntegrationService {
    companion object {
        private val logger: Logger = Logger.getLogger(TestRailIntegrationService::class.java)

        /**
         * Stores a status under its name, so adding a second status with the same name replaces
         * the first.
         */
        operator fun MutableMap<String, TestRailTestExecutionStatus>.plusAssign(status: TestRailTestExecutionStatus) {
            this[status.name] = status
        }

        // TestRail's built-in system statuses, used when the server statuses cannot be loaded
        private val DEFAULT_SYSTEM_STATUSES: Map<String, TestRailTestExecutionStatus>
            get() = mutableMapOf<String, TestRailTestExecutionStatus>().also {
                // The getter builds a fresh map on every read and returns it through
                // toUnmodifiableMap, so callers cannot alter the defaults through the returned
                // map.
                it += TestRailTestExecutionStatus(
                    name = "passed",
                    color = StatusColor(3979344),
                )
                it += TestRailTestExecutionStatus(
                    name = "blocked",
                    color = StatusColor(5855577),
                )
                it += TestRailTestExecutionStatus(
                    name = "retest",
                    color = StatusColor(16564736),
                )
                it += TestRailTestExecutionStatus(
                    name = "failed",
                    color = StatusColor(14942278),
                )
            }.toUnmodifiableMap()
    }

    override val id: String = TESTRAIL_SERVICE_ID

    override val name: String = "TestRail"

    override val settingsFactory: TmsIntegrationServiceSettingsFactory = TestRailImportServiceSettingsFactory()

    init {
        // Runs once per instance, before any other method, so the serialization service knows the
        // TestRail connection settings types.
        TestRailConnectionSettings.addSerializersTo(serializationService)
    }

    override suspend fun loadProjects(
        settings: ConnectionSettings,
    ): TmsIntegrationResult = (settings as TestRailConnectionSettings).withTestRail {
        val raw: MutableList<TmsElement> =
            allProjects().asSequence().sortedBy { it.id }.map(::TestRailProjectWrapper).toMutableList()
        BasicTmsIntegrationResult(syncedTmsElements = raw)
    }

    /**
     * Last loaded status provider. It is null until the first load, is then reused by
     * availableStatuses, and is replaced by updateStatuses.
     */
    private var statuses: AvailableTestExecutionStatusesProvider? = null

    /**
     * Always fetches from the server, falling back to the defaults, and overwrites the stored
     * provider with the result.
     */
    override suspend fun updateStatuses(settings: IntegrationSettings): AvailableTestExecutionStatusesProvider {
        require(settings is TestRailIntegrationSettings)
        return loadAvailableStatuses(settings.connection).also { statuses = it }
    }

    override suspend fun import(
        settings: IntegrationSettings,
        progressListener: ProgressListener,
    ): TmsIntegrationResult {
        require(settings is TestRailIntegrationSettings)
        val connection = settings.connection
        // Statuses are refreshed before the import, so status mapping reflects the server at
        // import time.
        val statuses = updateStatuses(settings)

        return connection.withTestRail {
            // use closes the factory when the block ends, including when an exception is thrown
            // inside it.
            TestRailTsfElementsFactory(settings, statuses, cache).use { elementsFactory ->
                val projectToImport = settings.projectId.let { projectId ->
                    val project = project(projectId)
                    // A missing project aborts the import with IllegalStateException instead of
                    // returning an empty result.
                    project ?: throw IllegalStateException("Failed to find project with specified id:$projectId")
                }

                val importedProject = importProject(projectToImport = projectToImport, progressListener = progressListener)
                val importedTsfElements = mutableListOf<TmsElement>()
                // Each phase runs only if it is enabled in settings.content and no cancellation
                // has been seen. Once the import is canceled, later phases are skipped, and
                // whatever was already collected is returned with isCanceled set.
                if (!progressListener.isCanceled && settings.content.loadSuitesAndCases) {
                    importedTsfElements.add(elementsFactory.generateTestCaseSuitesFromProject(importedProject))
                }

                if (!progressListener.isCanceled && settings.content.loadTestPlans) {
                    importedTsfElements.addAll(elementsFactory.generateTestPlansFromProject(importedProject))
                }

                if (!progressListener.isCanceled && settings.content.loadTestRuns) {
                    importedTsfElements.addAll(elementsFactory.generateTestRunsFromProject(importedProject))
                }
                BasicTmsIntegrationResult(
                    syncedTmsElements = importedTsfElements,
                    isCanceled = progressListener.isCanceled,
                )
            }
        }
    }

    override suspend fun import(
        settings: IntegrationSettings,
        elementToImport: TmsElement,
        progressListener: ProgressListener,
    ): TmsIntegrationResult {
        require(settings is TestRailIntegrationSettings)
        // Dispatches on the element type. A project or any unlisted type falls back to the
        // full-project import, which uses settings.projectId rather than an id taken from the
        // element.
        return when (elementToImport) {

            is TmsTestRun -> {
                importRun(
                    settings = settings,
                    testRun = elementToImport,
                    progressListener = progressListener
                )
            }

            is TmsTestPlan -> {
                importPlan(
                    settings = settings,
                    testPlan = elementToImport,
                    progressListener = progressListener
                )
            }

            is TmsTestSuite -> {
                TODO("not implemented")
            }

            is TmsProject -> {
                // The project check is a Kotlin assert, so it only has an effect when JVM
                // assertions are enabled.
                assert(settings.projectId == elementToImport.projectId)
                import(settings, progressListener)
            }

            else -> import(settings, progressListener)
        }
    }

    /**
     * Imports the suites behind one test plan. It scans all plans of the plan's project, keeps
     * only the plan whose id equals testPlan.elementID, and turns the suites used by that plan's
     * runs into suite hierarchies.
     */
    private fun importPlan(
        settings: IntegrationSettings,
        testPlan: TmsTestPlan,
        progressListener: ProgressListener = ProgressListener,
    ): TmsIntegrationResult {
        require(settings is TestRailIntegrationSettings)
        val connection = settings.connection
        val statuses = availableStatuses(connection)
        val result = BasicTmsIntegrationResult()

        progressListener.progress(0.0)

        connection.withTestRail {
            val elementFactory = TestRailTsfElementsFactory(
                settings = settings,
                statusProvider = statuses,
                cache = cache
            )

            // Cancellation is checked before each plan, so a cancel stops the scan but keeps
            // suites already added.
            for (plan in plansFromProject(testPlan.projectId)) {
                if (progressListener.isCanceled) break

                if (plan.id != testPlan.elementID) {
                    // we search for specified TestPlan only
                    continue
                }

                // A plan without a project is skipped and contributes nothing.
                val project = plan.project ?: continue
                val importedProject = TestRailProjectWrapper(project)

                // Collects (suiteId, caseIds) for every run in every plan entry, drops runs
                // without a suite id, and sorts by suite id. For example, runs in suites 5 and 3
                // plus one with no suite give [(3, cases), (5, cases)].
                val importedSuiteIdsWithCases = plan.entries().asSequence()
                    .flatMap { it.runs.asSequence() }
                    .mapNotNull { run -> run.suiteId?.let { suiteId -> suiteId to run.caseIds() } }
                    .sortedBy { it.suiteId }
                    .toList()

                // With no pairs, nothing is added. With one pair, only that suite is fetched,
                // limited to its case ids. With more, the project import is restricted to the
                // selected suites, and each resulting suite becomes its own hierarchy.
                when (importedSuiteIdsWithCases.size) {
                    0 -> {
                        // nothing to import
                    }
                    1 -> {
                        val (suiteId, caseIds) = importedSuiteIdsWithCases.first()
                        // If the suite cannot be found, this plan adds nothing to the result.
                        suite(suiteId)?.let { suite ->
                            val importedSuite = importSuite(suite, caseIds, progressListener)
                            val hierarchy = elementFactory.generateTestSuiteHierarchy(importedProject, importedSuite)
                            result.add(hierarchy)
                        }
                    }
                    else -> {
                        importProject(
                            projectToImport = importedProject.raw,
                            suiteIds = SuiteIds.SelectedSuites(importedSuiteIdsWithCases),
                            progressListener = progressListener
                        ).suites
                            .map { suite -> elementFactory.generateTestSuiteHierarchy(importedProject, suite) }
                            .forEach { suite -> result.add(suite) }
                    }
                }
            }
        }.also { return result }
    }

    /**
     * Imports one test run. It scans all runs of the run's project for the id testRun.elementID
     * and builds a run element holding one result for every test in it.
     */
    private fun importRun(
        settings: IntegrationSettings,
        testRun: TmsTestRun,
        progressListener: ProgressListener = ProgressListener,
    ): TmsIntegrationResult {
        require(settings is TestRailIntegrationSettings)
        val connection = settings.connection
        val statuses = availableStatuses(connection)
        val result = BasicTmsIntegrationResult()

        progressListener.progress(0.0)

        connection.withTestRail {
            // Without a user list, the block ends early and an empty result is returned, though
            // progress is still set to 1.0 below.
            val users = users(testRun.projectId) ?: return@withTestRail
            if (progressListener.isCanceled) return@withTestRail

            val elementFactory = TestRailTsfElementsFactory(
                settings = settings,
                statusProvider = statuses,
                cache = cache
            )

            // The id filter comes before the cancel check, so cancellation is only noticed when a
            // matching run is reached.
            for (run in runsFromProject(testRun.projectId)) {
                if (run.id != testRun.elementID) {
                    // we search for specified TestRun only
                    continue
                }

                if (progressListener.isCanceled) break

                val project = run.project ?: continue
                val importedProject = TestRailProjectWrapper(project)

                progressListener.progress { "Run ${run.name}" }

                // Each test is reported as a 0.1 progress step through forEachWithProgress. It is
                // added to the generated run with its own status and an assignee resolved with
                // users as context. The run joins the result only after all its tests are
                // included.
                elementFactory.generateTestRun(importedProject, run).also { testRun ->
                    run.tests.forEachWithProgress(progressListener) { progress, test ->
                        progress.progress(0.1) { "Test: ${test.title}" }
                        testRun.include(
                            elementFactory.createTestResult(
                                projectId = importedProject.raw.id,
                                test = test,
                                status = test.status,
                                assignedTo = with(users) { test.getAssignedTo() },
                            )
                        )
                    }
                    result.add(testRun)
                }
            }
        }

        progressListener.progress(1.0)

        return result
    }

    override suspend fun export(
        settings: IntegrationSettings,
        elementToExport: TmsElement,
        progressListener: ProgressListener,
    ): TmsIntegrationResult {
        return when (elementToExport) {
            is TmsTestResult -> exportTestResult(settings, elementToExport, progressListener)
            is TmsTestRun -> TODO("not implemented")
            is TmsTestPlan -> TODO("not implemented")
            is TmsTestSuite -> TODO("not implemented")
            is TmsProject -> TODO("not implemented")
            else -> TODO("not implemented")
        }
    }

    /**
     * Sets the status of one TestRail test from a local execution result, then reads that test
     * back and returns it as a test result element. The element must also be a
     * TestExecutionResult.
     */
    fun exportTestResult(
        settings: IntegrationSettings,
        elementToExport: TmsTestResult,
        progressListener: ProgressListener,
    ): TmsIntegrationResult {
        require(settings is TestRailIntegrationSettings)
        require(elementToExport is TestExecutionResult)
        val result = BasicTmsIntegrationResult()
        val statuses = availableStatuses(settings.connection)

        settings.connection.withTestRail {
            val users = users(elementToExport.projectId) ?: return@withTestRail
            if (progressListener.isCanceled) return@withTestRail

            // this.statuses here is the server's status list from the withTestRail receiver, not
            // the stored provider. Names match case-insensitively, so a local status "Passed"
            // finds the server status "passed", and an unknown name throws.
            val testStatus = this.statuses.values
                .find { status -> status.name.equals(elementToExport.status.name, ignoreCase = true) }
                ?: throw IllegalStateException("Cannot find TestRail status with name: '${elementToExport.status.name}")

            // The update is sent before the test is read back, so the returned result shows the
            // server's state after the change.
            setTestStatus(testId = elementToExport.elementID, newStatusId = testStatus.id)

            TestRailTsfElementsFactory(settings, statuses, cache).use {
                // If the test cannot be read back, the status has still been set, but the returned
                // result stays empty.
                test(testId = elementToExport.elementID)?.let { test ->
                    result.add(
                        it.createTestResult(
                            projectId = elementToExport.projectId,
                            test = test,
                            status = test.status,
                            assignedTo = with(users) { test.getAssignedTo() },
                        )
                    )
                }
            }
        }

        return result
    }

    /**
     * Loads only when nothing is stored yet. Later calls reuse the same provider until
     * updateStatuses replaces it.
     */
    private fun availableStatuses(connection: TestRailConnectionSettings): AvailableTestExecutionStatusesProvider =
        statuses ?: loadAvailableStatuses(connection).also { statuses = it }

    /**
     * Builds a status map keyed by name, so a later server status with the same name replaces an
     * earlier one.
     */
    private fun loadAvailableStatuses(connection: TestRailConnectionSettings): AvailableTestExecutionStatusesProvider {
        val testStatuses: MutableMap<String, TestRailTestExecutionStatus> = mutableMapOf()
        // Only IOException is caught here. Other exceptions from the server call propagate to the
        // caller.
        try {
            connection.withTestRail {
                // Unqualified statuses resolves to the withTestRail receiver's server status list,
                // not this class's nullable field.
                statuses.values.asSequence()
                    .map { TestRailTestExecutionStatus(it) }
                    .forEach { status -> testStatuses[status.name] = status }
            }
        } catch (ioe: IOException) {
            // A full stack trace is logged only when debug logging is on; otherwise only the
            // exception's text is appended to the message.
            if (logger.isDebugEnabled) {
                logger.warn("Failed to get TestRail statuses from <${connection.url}>", ioe)
            } else {
                logger.warn("Failed to get TestRail statuses from <${connection.url}>: $ioe")
            }
        }

        // An empty map, whether caused by an IOException or by a server with no statuses, is
        // filled with the four built-in defaults, so the returned provider is never empty.
        if (testStatuses.isEmpty()) {
            logger.info("Using TestRail default system statuses.")
            testStatuses += DEFAULT_SYSTEM_STATUSES
        }

        return TestRailAvailableTestExecutionStatusesProvider(testStatuses)
    }

    /**
     * The same cache instance is passed to every factory created in this class, across all calls.
     */
    private val cache: InMemoryTsfElementsCache = InMemoryTsfElementsCache()

    override suspend fun getMetaDataDescription(connectionSettings: ConnectionSettings): MetadataDescription {
        require(connectionSettings is TestRailConnectionSettings)
        // Reads the case field definitions from the server inside a single withTestRail call.
        val fields = connectionSettings.withTestRail { caseFields }
        return TestRailMetaDataDescription(caseFields = fields)
    }

    /**
     * Result type built by the import and export paths. The element list is mutable so elements
     * can be appended while work proceeds, and isCanceled defaults to false.
     */
    private data class BasicTmsIntegrationResult(
        override val syncedTmsElements: MutableList<TmsElement> = mutableListOf(),
        override val isCanceled: Boolean = false,
    ) : TmsIntegrationResult {
        /**
         * Returns the list's add result; the callers here ignore it.
         */
        fun add(it: TmsElement): Boolean = syncedTmsElements.add(it)
    }
}
