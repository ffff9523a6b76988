/*
 * Wraps a TestRail API client so the rest of the program can look up, create and import TestRail
 * projects, suites, sections, cases, plans, runs, tests and results by numeric id. Every request
 * goes through executeHandlingRateLimit, which retries rate-limited calls after a pause. Most
 * lookups also go through handleZeroId, which turns a null or zero id, or an HTTP 400 reply, into
 * null or an empty list. Case fields, case types, priorities, statuses and result fields are
 * fetched lazily once per client and reused for lookups and request parsing. The import methods
 * build wrapper objects top-down (project, suite, section, case), passing a progress listener and
 * lifetime down each level.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.Request
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.TestRailException
import com.codepine.api.testrail.model.Case
import com.codepine.api.testrail.model.CaseField
import com.codepine.api.testrail.model.CaseType
import com.codepine.api.testrail.model.Milestone
import com.codepine.api.testrail.model.Plan
import com.codepine.api.testrail.model.Priority
import com.codepine.api.testrail.model.Project
import com.codepine.api.testrail.model.Result
import com.codepine.api.testrail.model.ResultField
import com.codepine.api.testrail.model.Run
import com.codepine.api.testrail.model.Section
import com.codepine.api.testrail.model.Status
import com.codepine.api.testrail.model.Suite
import com.codepine.api.testrail.model.Test
import com.codepine.api.testrail.model.User
import com.jetbrains.collections.toUnmodifiableList
import com.jetbrains.integrations.core.LOGGER
import com.jetbrains.integrations.core.ProgressListener
import com.jetbrains.integrations.core.forEachWithProgress
import com.jetbrains.integrations.core.subProgressFor
import com.jetbrains.integrations.testrail.exports.settings.TestRailExportSettings
import com.jetbrains.integrations.testrail.model.CaseIdExt
import com.jetbrains.integrations.testrail.model.CaseIds
import com.jetbrains.integrations.testrail.model.SuiteIds
import com.jetbrains.integrations.testrail.model.TestRailProjectWrapper
import com.jetbrains.integrations.testrail.model.TestRailSectionWrapper
import com.jetbrains.integrations.testrail.model.TestRailSuiteWrapper
import com.jetbrains.io.TransientIoException
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.net.ConnectException

/**
 * One instance holds one configured library client and the lazily loaded lookup tables, so reusing
 * the instance avoids refetching them.
 */
class TestRailClient(connectionSettings: TestRailConnectionSettings) {

    /**
     * Kept raw so urlWithBasePath can tell whether it already ends with a slash.
     */
    private val url = connectionSettings.url
    /**
     * Built once with the connection credentials; every request below is created from this shared
     * client.
     */
    private val innerClient = TestRail.builder(
        connectionSettings.url,
        connectionSettings.user,
        connectionSettings.password
    ).applicationName("T-IDE").build()

    /**
     * Keyed by field id for caseField lookups. Kotlin's lazy does not cache a thrown exception, so
     * a failed first load is tried again on the next access.
     */
    val caseFields: Map<Int, CaseField> by lazy {
        executeHandlingRateLimit {
            caseFields().list()
        }?.associateBy { it.id } ?: emptyMap()
    }

    /**
     * The same field definitions as a list. The case and result requests below take them in this
     * form when they read cases.
     */
    val caseFieldsValues: List<CaseField> by lazy {
        caseFields.values.toList()
    }

    /**
     * Loaded on first use and then served from memory, so Test.type makes no request after the
     * first.
     */
    val caseTypes: Map<Int, CaseType> by lazy {
        executeHandlingRateLimit {
            caseTypes().list()
        }?.associateBy { it.id } ?: emptyMap()
    }

    val priorities: Map<Int, Priority> by lazy {
        executeHandlingRateLimit {
            priorities().list()
        }?.associateBy { it.id } ?: emptyMap()
    }

    val statuses: Map<Int, Status> by lazy {
        executeHandlingRateLimit {
            statuses().list()
        }?.associateBy { it.id } ?: emptyMap()
    }

    /**
     * Passed to every result request below, so it is fetched before the first result is read or
     * sent.
     */
    val resultFields: List<ResultField> by lazy {
        executeHandlingRateLimit {
            resultFields().list()
        }?.toUnmodifiableList() ?: emptyList()
    }

    /**
     * Example: caseId 12 gives the base URL with its base path, followed by "cases/view/12".
     */
    fun getCaseUrl(caseId: Int): String = "${urlWithBasePath()}cases/view/$caseId"

    fun getTestUrl(testId: Int): String = "${urlWithBasePath()}tests/view/$testId"

    val Case.url: String
        get() = getCaseUrl(id)

    val Plan.milestone: Milestone?
        get() = milestone(milestoneId)

    val Plan.project: Project?
        get() = project(projectId)

    val Plan.Entry.suite: Suite?
        get() = suite(suiteId)

    /**
     * Costs a request to reload the plan, plus a second one if that plan comes back without
     * entries. The entry is matched by entryId and is null if nothing matches.
     */
    val Plan.Entry.Run.entry: Plan.Entry?
        get() = plan(planId)?.entries()?.find { it.id == entryId }

    // Falls back to reloading the plan when the entries were not loaded with it
    fun Plan.entries(): List<Plan.Entry> = entries ?: plan(id)?.entries ?: emptyList()

    /**
     * This getter and the other Run and Test getters below make a new request on every access. The
     * exceptions are type, priority and status, which read the lazy tables.
     */
    val Run.milestone: Milestone?
        get() = milestone(milestoneId)

    val Run.project: Project?
        get() = project(projectId)

    val Run.suite: Suite?
        get() = suite(suiteId)

    val Run.tests: List<Test>
        get() = testsOfRun(id)

    /**
     * Fetches every test of the run and turns each one into a single Long, in the order the tests
     * are returned. The run id is stored next to the array.
     */
    fun Run.caseIds(): CaseIds.SelectedCases = CaseIds.SelectedCases(id,
        tests.asSequence()
            .map(CaseIdsLambda)
            .map(caseIdRawValue)
            .toList()
            .toLongArray()
    )

    val Test.url: String
        get() = getTestUrl(id)

    val Test.case: Case?
        get() = case_(caseId)

    val Test.milestone: Milestone?
        get() = milestone(milestoneId)

    val Test.priority: Priority?
        get() = priority(priorityId)

    val Test.run: Run?
        get() = run(runId)

    val Test.status: Status?
        get() = status(statusId)

    val Test.type: CaseType?
        get() = caseType(typeId)

    /**
     * A null or unknown id finds no entry and gives null, with no request.
     */
    fun caseField(caseFieldId: Int?): CaseField? =
        caseFields[caseFieldId]
    fun caseType(caseTypeId: Int?): CaseType? = caseTypes[caseTypeId]
    fun priority(priorityId: Int?): Priority? = priorities[priorityId]
    fun status(statusId: Int?): Status? = statuses[statusId]
    
    /**
     * A null or zero milestone id returns null without contacting the server.
     */
    fun milestone(milestoneId: Int?): Milestone? = handleZeroId(milestoneId) { milestoneId ->
        executeHandlingRateLimit {
            milestones().get(milestoneId)
        }
    }

    fun queryUsers(): List<User> = executeHandlingRateLimit {
        users().list()
    }?.toUnmodifiableList() ?: emptyList()

    /**
     * Resolves user ids from one user list. The map is built once at construction, and if two
     * users share an id the later one wins.
     */
    inner class ProjectUsers(val usersList: List<User>) {
        val users: Map<Int, User> = usersList.associateBy{ it.id }
        fun user(userId: Int?) : User? = users[userId]
        fun Plan.getAssignedTo() : User? = user(assignedtoId)
        fun Test.getAssignedTo() : User? = user(assignedtoId)
        fun Run.createdBy() : User? = user(createdBy)
        fun Plan.createdBy() : User? = user(createdBy)
    }
    /**
     * The project id is only checked for null or zero. The request lists users without it, and the
     * result is wrapped in ProjectUsers.
     */
    fun users(projectId: Int?) : ProjectUsers? = handleZeroId(projectId) {
        executeHandlingRateLimit {
            users().list()
        }
    }?.let { ProjectUsers(it) }

    /**
     * Each filter is applied in order to the same request. Its return value is not used, so a
     * filter must change the request in place.
     */
    fun allProjects(vararg filters: (TestRail.Projects.List) -> TestRail.Projects.List): List<Project> =
        executeHandlingPaging { client ->
            client.projects().list().apply {
                for (filter in filters) {
                    filter(this)
                }
            }
        }.toUnmodifiableList()

    fun project(projectId: Int?): Project? = handleZeroId(projectId) { projectId ->
        executeHandlingRateLimit {
            projects().get(projectId)
        }
    }

    fun suites(projectId: Int?): List<Suite> = handleZeroId(projectId) { projectId ->
        executeHandlingRateLimit {
            suites().list(projectId)
        }
    }?.toUnmodifiableList() ?: emptyList()

    fun suite(suiteId: Int?): Suite? = handleZeroId(suiteId) { suiteId ->
        executeHandlingRateLimit {
            suites().get(suiteId)
        }
    }

    /**
     * Lists every section of the project through the paging helper. A null or zero project id
     * gives an empty list.
     */
    fun sections(projectId: Int?): List<Section> =
        handleZeroId(projectId) { projectId ->
            executeHandlingPaging { client ->
                client
                    .sections()
                    .list(projectId)
            }
        }?.toUnmodifiableList() ?: emptyList()

    /**
     * A null or zero suiteId gives an empty list before any request is made, and so does a null or
     * zero projectId.
     */
    fun sections(projectId: Int?, suiteId: Int?): List<Section> =
        (if (suiteId == null || suiteId == 0) null
        else handleZeroId(projectId) { projectId ->
            executeHandlingPaging { client ->
                client.sections().list(projectId, suiteId)
            }
        })?.toUnmodifiableList() ?: emptyList()

    fun section(sectionId: Int?): Section? = handleZeroId(sectionId) { sectionId ->
        executeHandlingRateLimit {
            sections().get(sectionId)
        }
    }

    /**
     * Makes a request only when project, suite and section ids are all non-zero. The case field
     * list is passed along so the cases' custom fields can be read.
     */
    fun cases(projectId: Int?, suiteId: Int?, sectionId: Int?): List<Case> =
        (if (sectionId == null || sectionId == 0 || suiteId == null || suiteId == 0) null
        else handleZeroId(projectId) { projectId ->
            executeHandlingPaging { client ->
                client.cases().list(projectId, suiteId, caseFieldsValues).sectionId(sectionId)
            }
        })?.toUnmodifiableList() ?: emptyList()

    fun case_(caseId: Int?): Case? = handleZeroId(caseId) { caseId ->
        executeHandlingRateLimit {
            cases().get(caseId, caseFieldsValues)
        }
    }

    /**
     * The name is set before init runs, so init may still replace it. The created plan as returned
     * by the server is the result.
     */
    fun plan(
        projectId: Int?,
        name: String,
        init: Plan.() -> Unit = {}
    ): Plan? = handleZeroId(projectId) { projectId ->
        executeHandlingRateLimit {
            plans().add(
                projectId,
                Plan().also {
                    it.name = name
                    it.init()
                }
            )
        }
    }

    /**
     * Sends this plan's current state to the server. The server's reply is discarded, so this
     * object is not refreshed.
     */
    fun Plan.update() {
        executeHandlingRateLimit {
            plans().update(
                this@update
            )
        }
    }

    /**
     * Adds the entry built by init to the plan with this plan's id. The result is the created
     * entry, or null.
     */
    fun Plan.addEntry(init: Plan.Entry.() -> Unit): Plan.Entry? =
        executeHandlingRateLimit {
            plans().addEntry(
                this@addEntry.id,
                Plan.Entry().also { it.init() }
            )
        }

    fun plan(planId: Int?): Plan? = handleZeroId(planId) { planId ->
        executeHandlingRateLimit {
            plans().get(planId)
        }
    }

    /**
     * Filters work as in allProjects and must change the request in place. A null or zero project
     * id gives an empty list.
     */
    fun plansFromProject(projectId: Int?, vararg filters: (TestRail.Plans.List) -> TestRail.Plans.List): List<Plan> =
        handleZeroId(projectId) { projectId ->
            executeHandlingPaging { client ->
                client.plans().list(projectId).also {
                    for (filter in filters) {
                        filter(it)
                    }
                }
            }
        } ?: emptyList()

    /**
     * A null or zero suiteId gives null with no request.
     */
    fun run(
        projectId: Int?,
        suiteId: Int?,
        init: Run.() -> Unit = {}
    ): Run? = if (suiteId == null || suiteId == 0) null
    else handleZeroId(projectId) { projectId ->
        executeHandlingRateLimit {
            runs().add(
                projectId,
                Run().also {
                    // init runs first and suiteId is assigned after it, so the suiteId argument
                    // always wins over any value init sets.
                    it.init()
                    it.suiteId = suiteId
                }
            )
        }
    }

    /**
     * Sends every result for this run in one request. An empty list returns early and makes no
     * request at all.
     */
    operator fun Run.plusAssign(results: List<Result>) {
        if (results.isEmpty()) {
            return
        }
        executeHandlingRateLimit {
            results().addForCases(id, results, resultFields)
        }
    }

    /**
     * Chooses the target per result. Example: testId 4 goes to test 4. If testId is 0 and caseId
     * is 7, the result goes to case 7 within this run. If testId is 0 and caseId is null or not
     * positive, it throws.
     */
    operator fun Run.plusAssign(result: Result) {
        executeHandlingRateLimit {
            val results = results()
            when {
                result.testId > 0 ->
                    results.add(
                        result.testId,
                        result,
                        resultFields
                    )
                result.caseId.run { this == null || this <= 0 } ->
                    throw IllegalArgumentException("Neither ${Result::getTestId.name} nor ${Result::getCaseId.name} are set: $result")
                else ->
                    results.addForCase(
                        id,
                        result.caseId!!, // Null-check performed above
                        result,
                        resultFields
                    )
            }
        }
    }

    /**
     * Sends the results in one bulk request, or one request per result with progress when
     * [TestRailExportSettings.useBulkRequests] is off.
     */
    fun addResults(
        run: Run,
        results: List<Result>,
        settings: TestRailExportSettings,
        progressListener: ProgressListener = ProgressListener,
        lifetime: Lifetime = Lifetime.Eternal
    ) {
        if (settings.useBulkRequests) {
            run += results
        } else {
            // One request per result, each with its own sub-listener labelled by the result's test
            // id.
            results.forEachWithProgress(progressListener, lifetime) { resultProgressListener, result ->
                resultProgressListener.progress(0.0) { "Test ${result.testId}" }
                run += result
            }
        }
    }

    /**
     * A null or zero run id, or a 400 reply, gives null.
     */
    fun run(runId: Int?): Run? = handleZeroId(runId) { runId ->
        executeHandlingRateLimit {
            runs().get(runId)
        }
    }

    fun runsFromProject(projectId: Int?, vararg filters: (TestRail.Runs.List) -> TestRail.Runs.List): List<Run> =
        handleZeroId(projectId) { projectId ->
            executeHandlingPaging { client ->
                client.runs().list(projectId).also {
                    for (filter in filters) {
                        filter(it)
                    }
                }
            }
        } ?: emptyList()

    /**
     * Returns every test of the run through the paging helper, or an empty list for a null or zero
     * run id.
     */
    fun testsOfRun(runId: Int?): List<Test> = handleZeroId(runId) { runId ->
        executeHandlingPaging { client ->
            client.tests().list(runId)
        }
    } ?: emptyList()

    fun test(testId: Int?): Test? = handleZeroId(testId) { testId ->
        executeHandlingRateLimit {
            tests().get(testId)
        }
    }

    /**
     * Unlike the list methods above, a null or zero id gives null rather than an empty list.
     */
    fun testResults(testId: Int?): List<Result>? = handleZeroId(testId) { testId ->
        executeHandlingPaging { client ->
            client.results().list(testId, resultFields)
        }
    }

    /**
     * The result carries only the new status id. It is posted through addTestResult, so a zero
     * testId gives null.
     */
    fun setTestStatus(testId: Int, newStatusId: Int): Result? =
        addTestResult(
            testId,
            Result().apply { statusId = newStatusId }
        )

    fun addTestResult(testId: Int?, result: Result): Result? = handleZeroId(testId) { testId ->
        executeHandlingRateLimit {
            results().add(testId, result, resultFields)
        }
    }

    /**
     * Plans and runs are added to the wrapper first. Then only suites whose id is in suiteIds are
     * imported, one after another, each with its own progress share.
     */
    fun importProject(
        projectToImport: Project,
        suiteIds: SuiteIds = SuiteIds.AllSuites,
        progressListener: ProgressListener = ProgressListener,
        importLifetime: Lifetime = Lifetime.Eternal
    ): TestRailProjectWrapper {
        progressListener.progress(0.0) { "Importing project ${projectToImport.name}" }
        val project = TestRailProjectWrapper(projectToImport)
        plansFromProject(projectToImport.id).forEach { project.plusAssign(it) }
        runsFromProject(projectToImport.id).forEach { project.plusAssign(it) }
        val uniqueSuites = suites(projectToImport.id)
            .asSequence()
            .filter { it.id in suiteIds }
            .toList()
        uniqueSuites.forEachWithProgress(progressListener, importLifetime) { suiteProgressListener, suite ->
            ImportProjectSuitesLambda(this, suiteIds, project, importLifetime)(suiteProgressListener, suite)
        }
        return project
    }

    fun importSection(
        sectionToImport: Section,
        projectId: Int,
        suiteId: Int,
        caseIds: CaseIds = CaseIds.AllCases,
        progressListener: ProgressListener = ProgressListener,
        importLifetime: Lifetime = Lifetime.Eternal
    ): TestRailSectionWrapper {
        progressListener.progress(0.0) { "Importing section ${sectionToImport.name}" }
        // Depth 0 must come exactly with a null parent. Example: depth 0 with parent 5, or depth 2
        // with no parent, throws before any case is fetched.
        if ((sectionToImport.depth == 0) != (sectionToImport.parentId == null))
            throw IllegalStateException("Broken hierarchy for section ${sectionToImport.id}: depth = ${sectionToImport.depth} while parent_id = ${sectionToImport.parentId}")
        // The wrapper is built with the run id carried by caseIds.
        val section = TestRailSectionWrapper(sectionToImport, caseIds.runId)
        when (caseIds) {
            is CaseIds.AllCases -> {
                cases(projectId, suiteId, sectionToImport.id).forEachWithProgress(progressListener, importLifetime) { caseProgressListener, c ->
                    section += c.importCase(sectionToImport.depth, caseProgressListener)
                }
            }
            is CaseIds.SelectedCases -> {
                // Maps case id to case for this section only; selected ids that are not in this
                // section are skipped. A duplicate id keeps the last case.
                val cases = cases(projectId, suiteId, sectionToImport.id)
                    .asSequence()
                    .map { it.id to it }
                    .toMap()
                // Checks the lifetime and cancellation before each selected item. "Cancelled." is
                // reported only if the check fails on the last item. Example: with 3 items and
                // cancellation at index 1, items 1 and 2 are skipped and the message comes at
                // index 2.
                caseIds.caseIds.forEachIndexed { index, item ->
                    if (importLifetime.isAlive && !progressListener.isCanceled) {
                        with (progressListener.subProgressFor(index, caseIds.caseIds.size)) {
                            // Splits the raw item into a case id and a test id. The pair is stored
                            // in the section, so the test id goes along with the imported case.
                            val (caseId, testId) = CaseIdExt(item)
                            cases[caseId]?.let {
                                section.plusAssign(testId to it.importCase(sectionToImport.depth, this))
                            }
                        }
                    } else if (index + 1 == caseIds.caseIds.size) {
                        LOGGER.info("Cancelled.")
                        progressListener.progress { "Cancelled." }
                    }
                }
            }
        }
        return section
    }

    /**
     * Every section of the suite is imported with the same caseIds, so each section keeps only the
     * selected cases it contains.
     */
    fun importSuite(
        suiteToImport: Suite,
        caseIds: CaseIds = CaseIds.AllCases,
        progressListener: ProgressListener = ProgressListener,
        importLifetime: Lifetime = Lifetime.Eternal
    ): TestRailSuiteWrapper {
        progressListener.progress(0.0) { "Importing suite ${suiteToImport.name}" }
        val suite = TestRailSuiteWrapper(suiteToImport)
        sections(
            suiteToImport.projectId,
            suiteToImport.id
        ).forEachWithProgress(
            progressListener,
            importLifetime
        ) { sectionProgressListener, section ->
            suite += importSection(
                section,
                suiteToImport.projectId,
                suiteToImport.id,
                caseIds,
                sectionProgressListener,
                importLifetime
            )
        }
        return suite
    }

    /**
     * Only reports the case title, indented two spaces per section level (depth 2 gives four
     * spaces), and returns the same case unchanged.
     */
    fun Case.importCase(sectionDepth: Int, progressListener: ProgressListener = ProgressListener): Case {
        progressListener.progress(0.0) { "${"  ".repeat(sectionDepth)}$title" }
        return this
    }

    /**
     * Adds a slash only when url lacks one. Example: "host/" and "host" both become "host/"
     * followed by the base path.
     */
    private fun urlWithBasePath(basePath: String = DEFAULT_BASE_PATH): String =
        if (url.endsWith('/')) "$url$basePath" else "$url/$basePath"

    // Zero or missing ids, as well as HTTP 400 responses, yield null
    private fun <T> handleZeroId(id: Int?, block: (Int) -> T): T? {
        // Only a 400 reply is turned into null. Rate-limit replies have already become
        // TransientIoException in executeOnce, so they pass through here.
        if (id == 0 || id == null) {
            return null
        }
        return try {
            block(id)
        } catch (tre: TestRailException) {
            if (tre.responseCode == 400) null else throw tre
        }
    }

    /**
     * Runs the request a single time and converts library failures into the exceptions the callers
     * expect.
     */
    private fun <R> executeOnce(request: Request<R>): R {
        try {
            return request.execute()
        } catch (tre: TestRailException) {
            when (tre.responseCode) {
                HTTP_RATE_LIMIT_EXCEEDED -> throw TransientIoException("Received HTTP 429 ${tre.message}.")
                else -> throw tre
            }
        } catch (cce: ClassCastException) { // a response that cannot be mapped is reported as a connection failure
            // This catch must stay above the RuntimeException one, because ClassCastException is a
            // RuntimeException and would otherwise be unwrapped there.
            throw ConnectException(cce.message).apply { initCause(cce) }
        } catch (re: RuntimeException) {
            // If a runtime exception wraps another exception, the wrapped cause is thrown in its
            // place. Only an exception with no cause is rethrown as it is.
            re.cause?.let { throw it }
            throw re
        }
    }

    // Retries transient failures (HTTP 429) up to retryLimit attempts, pausing between them
    internal fun <R> executeHandlingRateLimit(retryLimit: Int = 5, pauseMills: Long = 5000L, requestBlock: TestRail.() -> Request<R>): R? {
        // The request is built once and the same object is run on every attempt. Example: with the
        // defaults there are 5 attempts and 4 pauses of 5000 ms, about 20 seconds, before the last
        // error is thrown.
        val request = requestBlock(innerClient)
        for (attempt in 1..retryLimit) {
            try {
                return executeOnce(request)
            } catch (ex: TransientIoException) {
                if (attempt == retryLimit) {
                    throw ex
                }
                Thread.sleep(pauseMills)
            }
        }
        // Reached only when retryLimit is below 1 and the loop never runs.
        return null
    }

    // codepine 2.0.2 follows TestRail's `_links.next` pages itself, so one request returns the whole list
    private fun <R> executeHandlingPaging(
        retryLimit: Int = 5,
        pauseMills: Long = 5000L,
        requestBlock: (TestRail) -> Request<List<R>>
    ): List<R> = executeHandlingRateLimit(retryLimit, pauseMills) { requestBlock(this) } ?: emptyList()
}
