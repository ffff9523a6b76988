/*
 * Wraps the TestRail API client with typed lookups, creation helpers and an import path that
 * builds wrapper objects. The reference lists (case fields, case types, priorities, statuses and
 * result fields) are fetched once, lazily, and searched in memory. Lookups by id go through
 * handleZeroId, which turns a null or 0 id, or an HTTP 400 reply, into null. Every request runs
 * through execute, which maps HTTP 429 to TransientIoException and unwraps runtime wrappers.
 * Import runs top-down: importProject adds plans and runs, then calls importSuite for each chosen
 * suite, which calls importSection for each section, which attaches cases through importCase,
 * passing a sub-listener and the lifetime down each level.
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
import com.fasterxml.jackson.core.JsonParseException
import com.jetbrains.collections.toUnmodifiableList
import com.jetbrains.integrations.core.LOGGER
import com.jetbrains.integrations.core.ProgressListener
import com.jetbrains.integrations.core.forEachWithProgress
import com.jetbrains.integrations.core.subProgressFor
import com.jetbrains.integrations.testrail.model.CaseIdExt
import com.jetbrains.integrations.testrail.model.CaseIds
import com.jetbrains.integrations.testrail.model.SuiteIds
import com.jetbrains.integrations.testrail.model.TestRailProjectWrapper
import com.jetbrains.integrations.testrail.model.TestRailSectionWrapper
import com.jetbrains.integrations.testrail.model.TestRailSuiteWrapper
import com.jetbrains.io.TransientIoException
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.io.IOException
import java.net.ConnectException
import java.net.MalformedURLException
import java.net.UnknownHostException

/**
 * Each instance holds one configured client, and the lazy lists below keep their first successful
 * result for as long as the object lives, so later server-side changes to those lists are not
 * seen.
 */
class TestRailClient(connectionSettings: TestRailConnectionSettings) {

    /**
     * Kept apart from innerClient because it is needed to build the browser links in
     * urlWithBasePath.
     */
    private val url: String = connectionSettings.url

    /**
     * Built once from the url, user and password in the settings; every request in this class
     * reaches it only through execute.
     */
    internal val innerClient: TestRail = TestRail
        .builder(connectionSettings.url, connectionSettings.user, connectionSettings.password)
        .applicationName("T-IDE")
        .build()

    //<editor-fold desc="Case Field">

    val caseFields: List<CaseField> by lazy {
        // If the request throws, the exception leaves the lazy initializer and nothing is stored,
        // so the next access tries the fetch again.
        execute { caseFields().list() }?.toUnmodifiableList() ?: emptyList()
    }

    /**
     * A linear search over the cached list: the first call triggers the fetch, and a null or
     * unknown id gives null.
     */
    fun caseField(caseFieldId: Int?) = caseFields.firstOrNull { it.id == caseFieldId }

    //</editor-fold>

    //<editor-fold desc="Case Types">

    val caseTypes: List<CaseType> by lazy {
        execute { caseTypes().list() }?.toUnmodifiableList() ?: emptyList()
    }

    fun caseType(caseTypeId: Int?) = caseTypes.firstOrNull { it.id == caseTypeId }

    //</editor-fold>

    //<editor-fold desc="Priorities">

    val priorities: List<Priority> by lazy {
        execute { priorities().list() }?.toUnmodifiableList() ?: emptyList()
    }

    fun priority(priorityId: Int?) = priorities.firstOrNull { it.id == priorityId }

    //</editor-fold>

    //<editor-fold desc="Statuses">

    val statuses: List<Status> by lazy {
        execute { statuses().list() }?.toUnmodifiableList() ?: emptyList()
    }

    fun status(statusId: Int?) = statuses.firstOrNull { it.id == statusId }

    //</editor-fold>

    //<editor-fold desc="Result Fields">

    val resultFields: List<ResultField> by lazy {
        // These fields are sent with every results request made by the two Run.plusAssign
        // operators.
        execute { resultFields().list() }?.toUnmodifiableList() ?: emptyList()
    }

    //</editor-fold>

    //<editor-fold desc="Milestone">

    fun milestone(milestoneId: Int?): Milestone? = handleZeroId(milestoneId) { milestones().get(it) }

    //</editor-fold>

    //<editor-fold desc="Users">

    fun users(): List<User> = execute { users().list() }?.toUnmodifiableList() ?: emptyList()

    /**
     * Used by the Plan, Run and Test helpers below to resolve assignee and creator ids; each call
     * is a fresh request with no caching.
     */
    fun user(userId: Int?): User? = handleZeroId(userId) { users().get(it) }

    //</editor-fold>

    //<editor-fold desc="Projects">

    fun projects(vararg filters: (TestRail.Projects.List) -> TestRail.Projects.List): List<Project> =
        execute { filters.fold(projects().list()) { request, filter -> filter(request) } }?.toUnmodifiableList()
            ?: emptyList()

    fun project(projectId: Int?): Project? = handleZeroId(projectId) { projects().get(it) }

    /**
     * Imports project data. Added data includes the project itself, its plans and runs,
     * and the suites selected by [suiteIds].
     */
    @Throws(IOException::class, TestRailException::class)
    fun importProject(
        projectToImport: Project,
        suiteIds: SuiteIds = SuiteIds.AllSuites,
        progressListener: ProgressListener = ProgressListener,
        importLifetime: Lifetime = Lifetime.Eternal,
    ): TestRailProjectWrapper {
        progressListener.progress(0.0) { "Importing project ${projectToImport.name}" }
        val project = TestRailProjectWrapper(projectToImport)
        // Plans and runs are added for the whole project, whatever suiteIds selects.
        plansFromProject(projectToImport.id).forEach { project += it }
        runsFromProject(projectToImport.id).forEach { project += it }
        // Suites are filtered through the `in` check on suiteIds, and each kept suite is imported
        // with the default CaseIds.AllCases, so it comes in with every case.
        suites(projectToImport.id).asSequence()
            .filter { it.id in suiteIds }
            .toList()
            .forEachWithProgress(progressListener, importLifetime) { suiteProgressListener, suite ->
                project += importSuite(suite, progressListener = suiteProgressListener, importLifetime = importLifetime)
            }
        // The wrapper holds whatever was added before the lifetime ended, so a cancelled import
        // can return a partial project.
        return project
    }

    //</editor-fold>

    //<editor-fold desc="Suites">

    fun suites(projectId: Int?): List<Suite> =
        handleZeroId(projectId) { suites().list(it) }?.toUnmodifiableList() ?: emptyList()

    fun suite(suiteId: Int?): Suite? = handleZeroId(suiteId) { suites().get(it) }

    /**
     * Imports suite data. Added data includes all sections and the cases selected by [caseIds].
     * Plans and runs will not be imported, for that check '[importProject]'
     */
    @Throws(IOException::class, TestRailException::class)
    fun importSuite(
        suiteToImport: Suite,
        caseIds: CaseIds = CaseIds.AllCases,
        progressListener: ProgressListener = ProgressListener,
        importLifetime: Lifetime = Lifetime.Eternal,
    ): TestRailSuiteWrapper {
        progressListener.progress(0.0) { "Importing suite ${suiteToImport.name}" }
        val suite = TestRailSuiteWrapper(suiteToImport)
        // Every section receives the same caseIds, so a SelectedCases filter is applied inside
        // each section of the suite.
        sections(suiteToImport.projectId, suiteToImport.id).forEachWithProgress(progressListener, importLifetime) { sectionProgressListener, section ->
            suite += importSection(section, suiteToImport.projectId, suiteToImport.id, caseIds, sectionProgressListener, importLifetime)
        }
        return suite
    }

    //</editor-fold>

    //<editor-fold desc="Sections">

    fun sections(projectId: Int?): List<Section> =
        handleZeroId(projectId) { sections().list(it) }
            ?.toUnmodifiableList()
            ?: emptyList()

    /**
     * A suite id of 0 or null gives an empty list without any request, and a project id of 0 or
     * null is handled the same way by handleZeroId.
     */
    fun sections(projectId: Int?, suiteId: Int?): List<Section> =
        when (suiteId) {
            0 -> null
            null -> null
            else -> handleZeroId(projectId) { sections().list(it, suiteId) }
        }
            ?.toUnmodifiableList()
            ?: emptyList()

    @Throws(ConnectException::class, UnknownHostException::class)
    fun section(sectionId: Int?): Section? = handleZeroId(sectionId) { sections().get(it) }

    /**
     * Imports section data. Added data includes the cases selected by [caseIds].
     * Plans and runs will not be imported, for that check '[importProject]'
     */
    @Throws(IOException::class, TestRailException::class)
    fun importSection(
        sectionToImport: Section,
        projectId: Int,
        suiteId: Int,
        caseIds: CaseIds = CaseIds.AllCases,
        progressListener: ProgressListener = ProgressListener,
        importLifetime: Lifetime = Lifetime.Eternal,
    ): TestRailSectionWrapper {
        progressListener.progress(0.0) { "Importing section ${sectionToImport.name}" }
        // A root section must have depth 0 and no parent, and any deeper section must have a
        // parent; for example, depth 2 with parentId null throws IllegalStateException through
        // error().
        if ((sectionToImport.depth == 0) != (sectionToImport.parentId == null))
            error("Broken hierarchy for section ${sectionToImport.id}: depth = ${sectionToImport.depth} while parent_id = ${sectionToImport.parentId}")
        // The run id carried by caseIds is passed to the wrapper.
        val section = TestRailSectionWrapper(sectionToImport, caseIds.runId)
        when (caseIds) {
            is CaseIds.AllCases -> {
                cases(projectId, suiteId, sectionToImport.id).forEachWithProgress(progressListener, importLifetime) { caseProgressListener, c ->
                    section += c.importCase(sectionToImport.depth, caseProgressListener)
                }
            }
            is CaseIds.SelectedCases -> {
                // The section's cases are indexed by id, so selected ids that do not belong to
                // this section are skipped silently; if ids repeat, toMap keeps the last case.
                val cases = cases(projectId, suiteId, sectionToImport.id).asSequence().map { it.id to it }.toMap()
                // Each selected item gets its own share of the progress: item i of n reports
                // through subProgressFor with index i and total n.
                caseIds.caseIds.forEachIndexed { index, item ->
                    if (importLifetime.isAlive) {
                        val listener = subProgressFor(progressListener, index, caseIds.caseIds.size)
                        // The stored long is split back into the case id and test id that
                        // Run.caseIds packed through CaseIdExt.
                        val (caseId, testId) = CaseIdExt(item)
                        cases[caseId]?.let { c -> section += testId to c.importCase(sectionToImport.depth, listener) }
                    } else if (index + 1 == caseIds.caseIds.size) {
                        LOGGER.info("Cancelled.")
                        progressListener.progress { "Cancelled." }
                    }
                }
            }
        }
        return section
    }

    //</editor-fold>

    //<editor-fold desc="Cases">

    fun cases(projectId: Int?, suiteId: Int?, sectionId: Int?): List<Case> =
        when (sectionId) {
            // A section or suite id of 0 or null short-circuits to an empty list before any
            // request is made.
            0 -> null
            null -> null
            else -> when (suiteId) {
                0 -> null
                null -> null
                else -> handleZeroId(projectId) { cases().list(it, suiteId, caseFields).sectionId(sectionId) }
            }
        }
            ?.toUnmodifiableList()
            ?: emptyList()

    /**
     * Passing caseFields loads that lazy list on the first case lookup if it is not loaded yet.
     */
    fun case(caseId: Int?): Case? = handleZeroId(caseId) { cases().get(it, caseFields) }

    fun Case.getUrl() = getCaseUrl(id)

    /**
     * For a url "X" with no trailing slash, case 5 gives "X/index.php?/cases/view/5".
     */
    fun getCaseUrl(caseId: Int) = "${urlWithBasePath()}cases/view/$caseId"

    /**
     * Reports progress and returns the same Case object unchanged.
     */
    fun Case.importCase(sectionDepth: Int, progressListener: ProgressListener = ProgressListener): Case = apply {
        progressListener.progress(0.0) { "Importing case $title" }
    }

    //</editor-fold>

    //<editor-fold desc="Plans">

    @Throws(TestRailException::class)
    fun Plan(projectId: Int?, name: String, init: Plan.() -> Unit = {}): Plan? =
        handleZeroId(projectId) { plans().add(it, Plan().setName(name).apply(init)) }

    /**
     * The server's reply is discarded, so the receiver keeps its local state.
     */
    @Throws(TestRailException::class, TransientIoException::class, ConnectException::class, UnknownHostException::class)
    fun Plan.update() {
        execute { plans().update(this@update) }
    }

    /**
     * The entry is added to the plan with the receiver's id, and the entry returned by the server
     * is given back.
     */
    @Throws(TestRailException::class, TransientIoException::class, ConnectException::class, UnknownHostException::class)
    fun Plan.addEntry(init: Plan.Entry.() -> Unit): Plan.Entry? =
        execute { plans().addEntry(this@addEntry.id, Plan.Entry().apply(init)) }

    @Throws(TestRailException::class)
    fun plan(planId: Int?): Plan? = handleZeroId(planId) { plans().get(it) }

    /**
     * Filters are applied in order to the base list request, and each one returns the request it
     * was given or a modified one.
     */
    fun plansFromProject(projectId: Int?, vararg filters: (TestRail.Plans.List) -> TestRail.Plans.List): List<Plan> =
        handleZeroId(projectId) { filters.fold(plans().list(it)) { request, filter -> filter(request) } } ?: emptyList()

    //</editor-fold>

    //<editor-fold desc="Runs">

    @Throws(TestRailException::class)
    fun Run(projectId: Int?, suiteId: Int?, init: Run.() -> Unit = {}): Run? =
        when (suiteId) {
            // Creating a run with a suite id of 0 or null returns null and sends nothing.
            0 -> null
            null -> null
            else -> handleZeroId(projectId) { runs().add(it, Run().setSuiteId(suiteId).apply(init)) }
        }

    @Throws(TestRailException::class, TransientIoException::class, ConnectException::class, UnknownHostException::class)
    operator fun Run.plusAssign(results: List<Result>) {
        // An empty list returns here so that no request is sent.
        if (results.isEmpty()) return
        execute {
            results().addForCases(this@plusAssign.id, results, resultFields)
        }
    }

    @Throws(TestRailException::class, TransientIoException::class, ConnectException::class, UnknownHostException::class)
    operator fun Run.plusAssign(result: Result) {
        // A positive test id takes precedence; the case id is used only when the test id is not
        // positive.
        execute {
            val results = results()
            if (result.testId > 0) {
                results.add(result.testId, result, resultFields)
            } else if (result.caseId?.let { it > 0 } == true) {
                // The IllegalArgumentException is thrown inside the execute lambda, so it reaches
                // the RuntimeException catch there; since it has no cause, it is rethrown as it
                // is.
                results.addForCase(this@plusAssign.id, result.caseId, result, resultFields)
            } else throw IllegalArgumentException("Neither getTestId nor getCaseId are set: $result")
        }
    }

    @Throws(TestRailException::class)
    fun run(runId: Int?): Run? = handleZeroId(runId) { runs().get(it) }

    fun runsFromProject(projectId: Int?, vararg filters: (TestRail.Runs.List) -> TestRail.Runs.List): List<Run> =
        handleZeroId(projectId) { filters.fold(runs().list(it)) { request, filter -> filter(request) } } ?: emptyList()

    /**
     * Each call is a fresh request; Run.getTests and Run.caseIds both go through here.
     */
    fun testsOfRun(runId: Int?): List<Test> = handleZeroId(runId) { tests().list(it) } ?: emptyList()

    //</editor-fold>

    //<editor-fold desc="URLs">

    fun Test.getUrl() = getTestUrl(id)

    fun getTestUrl(testId: Int) = "${urlWithBasePath()}tests/view/$testId"

    //</editor-fold>

    //<editor-fold desc="Utils">

    fun Plan.getAssignedto() = user(assignedtoId)

    fun Plan.createdBy() = user(createdBy)

    fun Plan.getMilestone() = milestone(milestoneId)

    /**
     * Entries already on the object are used first; if they are null, the plan is fetched again by
     * id, and if that also yields nothing the result is empty.
     */
    fun Plan.entries(): List<Plan.Entry> = this.entries ?: plan(id)?.entries ?: emptyList()

    fun Plan.getProject() = project(projectId)

    fun Plan.Entry.getSuite() = suite(suiteId)

    /**
     * Costs one request: it fetches the parent plan and finds this run's entry by entryId,
     * returning null if the plan or the entry is missing.
     */
    fun Plan.Entry.Run.getEntry() = plan(planId)?.entries()?.firstOrNull { it.id == entryId }

    fun Run.createdBy() = user(createdBy)

    fun Run.getMilestone() = milestone(milestoneId)

    fun Run.getProject() = project(projectId)

    fun Run.getSuite() = suite(suiteId)

    fun Run.getTests() = testsOfRun(id)

    /**
     * Packs each test's case id and test id into one long, so importSection can later attach each
     * case under the test id it came from.
     */
    fun Run.caseIds() = CaseIds.SelectedCases(id, getTests().asSequence().map { CaseIdExt(it.caseId, it.id) }.map(CaseIdExt::value).toList().toLongArray())

    fun Test.getAssignedto() = user(assignedtoId)

    fun Test.getCase() = case(caseId)

    fun Test.getMilestone() = milestone(milestoneId)

    fun Test.getPriority() = priority(priorityId)

    fun Test.getRun() = run(runId)

    fun Test.getStatus() = status(statusId)

    fun Test.getType() = caseType(typeId)

    /**
     * The default base path is appended after exactly one slash, whether or not url already ends
     * with one.
     */
    private fun urlWithBasePath(basePath: String = "index.php?/") =
        if (url.endsWith('/')) url + basePath else "$url/$basePath"


    //</editor-fold>

    // This method is used to wrap factories for requests that don't accept 0 as a valid id.
    @Throws(TestRailException::class, TransientIoException::class, ConnectException::class, UnknownHostException::class)
    private fun <T> handleZeroId(id: Int?, factory: TestRail.(Int) -> Request<T>): T? =
        when (id) {
            // Ids of 0 and null never reach the server.
            0 -> null
            null -> null
            else -> try {
                // execute has already converted HTTP 429 into TransientIoException, so that error
                // passes through this catch unchanged.
                execute { factory(id) }
            } catch (tre: TestRailException) {
                when (tre.responseCode) {
                    // An HTTP 400 reply is treated as an absent object and gives null; any other
                    // code is rethrown.
                    400 -> null
                    else -> throw tre
                }
            }
        }

    @Throws(
        TestRailException::class,
        TransientIoException::class,
        MalformedURLException::class,
        ConnectException::class,
        UnknownHostException::class,
        JsonParseException::class
    )
    private fun <T> execute(factory: TestRail.() -> Request<T>): T =
        try {
            // The factory is called on innerClient to build the request, and execute() then sends
            // it synchronously.
            innerClient.factory().execute()
        } catch (e: TestRailException) {
            when (e.responseCode) {
                429 -> {
                    // The original message is kept in the new exception's text so the server's
                    // detail is not lost.
                    throw TransientIoException(message = "Received HTTP 429 ${e.message}.")
                }
                else -> {
                    throw e
                }
            }
        } catch (cce: ClassCastException) {
            // A ClassCastException is reported as a connection failure.
            throw ConnectException(cce.message).apply { initCause(cce) }
        } catch (re: RuntimeException) {
            // A runtime wrapper is removed and its cause, such as an IOException, is thrown in its
            // place; a runtime exception with no cause is rethrown as it is.
            throw re.cause ?: re
        }
}
