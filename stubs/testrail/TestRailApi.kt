// Stand-in for a TestRail server (not the real TestRail product): routing, auth and the
// TestRail API v2 methods that the codepine client 2.0.2 calls, over the in-memory data.
package testrail.stub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID

internal class TestRailApi(private val d: TestRailData, private val base: String) {

    private class Route(val method: String, val idNames: List<String>, val action: Call.() -> JsonElement)
    private class Call(val ids: List<Int>, val params: Map<String, String>, val body: JsonObject, val userId: Int) {
        val id: Int get() = ids[0]
    }

    /** Answers one request with the JSON of a 200 response, or throws [ApiError]. */
    @Synchronized
    fun handle(method: String, rawPath: String, rawQuery: String?, authorization: String?, body: () -> String): JsonElement {
        val user = authenticate(authorization)
            ?: throw ApiError(401, "Authentication failed: invalid or missing user/password or session cookie.")
        if (!rawPath.endsWith("/index.php")) throw ApiError(404, "Unknown path $rawPath: the API is served at index.php?/api/v2/<method>.")
        val pieces = rawQuery.orEmpty().split('&')
        if (!pieces[0].startsWith("/api/v2/")) throw ApiError(404, "Unknown API route '${pieces[0]}': expected /api/v2/<method>.")
        val segments = pieces[0].removePrefix("/api/v2/").split('/').map(::decode)
        val route = routes[segments[0]] ?: throw ApiError(404, "Unknown method '${segments[0]}'.")
        if (method != route.method) throw ApiError(405, "Method ${segments[0]} needs HTTP ${route.method}, not $method.")
        val idSegments = segments.drop(1).filter { it.isNotEmpty() }
        val ids = route.idNames.mapIndexed { i, f -> (idSegments.getOrNull(i) ?: required(f)).toIntOrNull() ?: invalid(f, "ID") }
        val params = LinkedHashMap<String, String>()
        pieces.drop(1).filter { it.isNotEmpty() }.forEach { params.putIfAbsent(decode(it.substringBefore('=')), decode(it.substringAfter('=', ""))) }
        params.values.removeIf { it.isEmpty() } // first occurrence wins; an empty value means absent
        if (method == "GET") return route.action(Call(ids, params, JsonObject(emptyMap()), user))
        val text = body()
        val json = if (text.isBlank()) JsonObject(emptyMap()) else
            runCatching { Json.parseToJsonElement(text) }.getOrElse { throw ApiError(400, "Invalid JSON in the request body.") }
        val call = Call(ids, params, json as? JsonObject ?: throw ApiError(400, "The request body must be a JSON object."), user)
        return d.transaction { route.action(call) }
    }

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    /**
     * Only Basic credentials are accepted, matched against a stored user's e-mail and password.
     * TestRail itself also accepts a user's API key in place of the password, which this stub
     * treats as a failed login.
     */
    private fun authenticate(header: String?): Int? {
        if (header == null || !header.startsWith("Basic ", ignoreCase = true)) return null
        val text = runCatching { String(Base64.getDecoder().decode(header.substring(6).trim()), Charsets.UTF_8) }.getOrNull() ?: return null
        if (':' !in text) return null
        val (email, password) = text.substringBefore(':') to text.substringAfter(':')
        return d["users"].firstOrNull { it.str("email").equals(email, ignoreCase = true) && it.str("password") == password && it.bool("is_active") != false }?.id
    }

    private fun get(vararg ids: String, action: Call.() -> JsonElement) = Route("GET", ids.toList(), action)
    private fun post(vararg ids: String, action: Call.() -> JsonElement) = Route("POST", ids.toList(), action)

    private val routes: Map<String, Route> = mapOf(
        "get_case_fields" to get { JsonArray(d["case_fields"]) },
        "get_case_types" to get { JsonArray(d["case_types"]) },
        "get_priorities" to get { JsonArray(d["priorities"]) },
        "get_statuses" to get { JsonArray(d["statuses"]) },
        "get_result_fields" to get { JsonArray(d["result_fields"]) },
        "get_users" to get { JsonArray(d["users"].map(::userJson)) },
        "get_user" to get("user_id") { userJson(find("users", id, "user_id", "user")) },
        "get_milestone" to get("milestone_id") { milestoneJson(find("milestones", id, "milestone_id", "milestone")) },
        "get_projects" to get {
            val completed = params["is_completed"]?.let { it == "1" }
            JsonArray(d["projects"].filter { completed == null || (it.bool("is_completed") ?: false) == completed }.map(::projectJson))
        },
        "get_project" to get("project_id") { projectJson(project(id)) },
        "get_suites" to get("project_id") { JsonArray(suitesOf(project(id)).map(::suiteJson)) },
        "get_suite" to get("suite_id") { suiteJson(suite(id)) },
        "get_sections" to get("project_id") { JsonArray(suitesFor(project(id)).flatMap { sectionTree(it.id) }.map(::sectionJson)) },
        "get_section" to get("section_id") { sectionJson(section(id)) },
        "get_cases" to get("project_id") {
            val suiteIds = suitesFor(project(id)).map { it.id }
            val sectionId = params["section_id"]?.let { s ->
                section(s.toIntOrNull()).also { if (it.int("suite_id") !in suiteIds) invalid("section_id", "section") }.id
            }
            val cases = d["cases"].filter { it.int("suite_id") in suiteIds && (sectionId == null || it.int("section_id") == sectionId) }
            JsonArray(cases)
        },
        "get_case" to get("case_id") { case(id) },
        "get_plans" to get("project_id") {
            project(id)
            val plans = d["plans"].filter { it.int("project_id") == id }
            JsonArray(plans.map { planJson(it, entries = false) })
        },
        "get_plan" to get("plan_id") { planJson(plan(id), entries = true) },
        "add_plan" to post("project_id") {
            val project = project(id)
            val plan = obj(
                "id" to d.nextId("plans"), "name" to (body.str("name")?.takeIf { it.isNotBlank() } ?: required("name")),
                "description" to body.str("description"), "milestone_id" to body.int("milestone_id")?.let { milestoneIn(project, it) },
                "assignedto_id" to null, "is_completed" to false, "completed_on" to null, "project_id" to id,
                "created_on" to now(), "created_by" to userId, "entries" to JsonArray(emptyList()),
            )
            d["plans"] += plan
            (body["entries"] as? JsonArray)?.forEach { addEntry(plan.id, it as? JsonObject ?: invalid("entries", "list of entries")) }
            planJson(plan(plan.id), entries = true)
        },
        "update_plan" to post("plan_id") {
            val plan = plan(id)
            if ("name" in body && body.str("name").isNullOrBlank()) required("name")
            body.int("milestone_id")?.let { milestoneIn(project(plan.int("project_id")), it) }
            val changes = listOf("name", "description", "milestone_id").filter { it in body }.map { it to body[it] }
            d.replace("plans", plan.with(*changes.toTypedArray()))
            planJson(plan(id), entries = true)
        },
        "add_plan_entry" to post("plan_id") { val entry = addEntry(id, body); entryJson(plan(id), entry) },
        "get_runs" to get("project_id") {
            project(id)
            val runs = d["runs"].filter { it.int("project_id") == id && it.int("plan_id") == null }
            JsonArray(runs.map(::runJson))
        },
        "get_run" to get("run_id") { runJson(run(id)) },
        "add_run" to post("project_id") {
            val project = project(id)
            val suite = body.int("suite_id")?.let { suiteIn(project, it) }
                ?: suitesOf(project).singleOrNull() ?: required("suite_id")
            runJson(createRun(
                project.id, suite, body.str("name") ?: ("Test Run " + LocalDate.now().format(DateTimeFormatter.ofPattern("M/d/yyyy"))),
                body.str("description"), body.int("milestone_id")?.let { milestoneIn(project, it) }, assignee(body),
                body.bool("include_all") ?: true, body.ints("case_ids"), plan = null, entryId = null, entryIndex = null, configIds = emptyList(),
            ))
        },
        "get_tests" to get("run_id") { run(id); JsonArray(d["tests"].filter { it.int("run_id") == id }.map(::testJson)) },
        "get_test" to get("test_id") { testJson(test(id)) },
        "get_results" to get("test_id") {
            test(id)
            JsonArray(d["results"].filter { it.int("test_id") == id }.sortedWith(newest).reversed())
        },
        "add_result" to post("test_id") { addResults(listOf(test(id) to body)).single() },
        "add_result_for_case" to post("run_id", "case_id") { addResults(listOf(testFor(run(ids[0]), ids[1]) to body)).single() },
        "add_results_for_cases" to post("run_id") {
            val run = run(id)
            val items = (body["results"] as? JsonArray)?.takeIf { it.isNotEmpty() } ?: required("results")
            JsonArray(addResults(items.map {
                val item = it as? JsonObject ?: invalid("results", "list of results")
                testFor(run, item.int("case_id") ?: required("results.case_id")) to item
            }))
        },
    )

    // --- lookups: an unknown id is a 400 "Field :x_id is not a valid ..." -------------------------------

    private fun find(table: String, id: Int?, field: String, what: String) = d.byId(table, id) ?: invalid(field, what)
    private fun project(id: Int?) = find("projects", id, "project_id", "or accessible project")
    private fun suite(id: Int?) = find("suites", id, "suite_id", "test suite")
    private fun section(id: Int?) = find("sections", id, "section_id", "section")
    private fun case(id: Int?) = find("cases", id, "case_id", "test case")
    private fun plan(id: Int?) = find("plans", id, "plan_id", "test plan")
    private fun run(id: Int?) = find("runs", id, "run_id", "test run")
    private fun test(id: Int?) = find("tests", id, "test_id", "test")
    private fun suitesOf(project: JsonObject) = d["suites"].filter { it.int("project_id") == project.id }
    private fun suiteIn(project: JsonObject, id: Int?) = suite(id).also { if (it.int("project_id") != project.id) invalid("suite_id", "test suite") }
    private fun milestoneIn(project: JsonObject, id: Int) =
        find("milestones", id, "milestone_id", "milestone").also { if (it.int("project_id") != project.id) invalid("milestone_id", "milestone") }.id
    private fun assignee(o: JsonObject) = o.int("assignedto_id")?.let { find("users", it, "assignedto_id", "user").id }
    private fun testFor(run: JsonObject, caseId: Int): JsonObject {
        case(caseId)
        return d["tests"].firstOrNull { it.int("run_id") == run.id && it.int("case_id") == caseId }
            ?: throw ApiError(400, "Field :case_id is not a valid test case: no test for case $caseId in run ${run.id}.")
    }

    /** With `suite_id` the one suite (which must be in the project), without it every suite of the project. */
    private fun Call.suitesFor(project: JsonObject) = params["suite_id"]?.let { listOf(suiteIn(project, it.toIntOrNull())) } ?: suitesOf(project)

    // --- derived fields -------------------------------------------------------------------------------

    private fun url(path: String, id: Int) = "${base}index.php?/$path/$id"
    private fun userJson(u: JsonObject) = JsonObject(u - "password")
    private fun projectJson(p: JsonObject) = p.with("url" to url("projects/overview", p.id))
    private fun suiteJson(s: JsonObject) = s.with("url" to url("suites/view", s.id))
    private fun milestoneJson(m: JsonObject) = m.with("url" to url("milestones/view", m.id))

    private fun depth(s: JsonObject): Int = s.int("parent_id")?.let { depth(section(it)) + 1 } ?: 0
    private fun sectionJson(s: JsonObject) = s.with("depth" to depth(s))

    /** The sections of a suite in tree order: each section followed by its subsections, siblings by display_order. */
    private fun sectionTree(suiteId: Int): List<JsonObject> {
        val byParent = d["sections"].filter { it.int("suite_id") == suiteId }.groupBy { it.int("parent_id") }
        fun walk(parent: Int?): List<JsonObject> = byParent[parent].orEmpty()
            .sortedWith(compareBy({ it.int("display_order") ?: 0 }, { it.id })).flatMap { listOf(it) + walk(it.id) }
        return walk(null)
    }

    private val newest = compareBy<JsonObject>({ it.long("created_on") ?: 0 }, { it.id })

    /** The status of the newest result with a status, else the stored one. */
    private fun statusOf(t: JsonObject): Int =
        d["results"].filter { it.int("test_id") == t.id && it.int("status_id") != null }.maxWithOrNull(newest)?.int("status_id")
            ?: t.int("status_id") ?: 3

    private fun testJson(t: JsonObject): JsonObject {
        val case = d.byId("cases", t.int("case_id"))
        val fromCase = listOf("title", "type_id", "priority_id", "milestone_id", "refs", "estimate", "estimate_forecast").map { it to case?.get(it) }
        return t.with("status_id" to statusOf(t), *fromCase.toTypedArray())
    }

    private val countKeys = mapOf(1 to "passed_count", 2 to "blocked_count", 3 to "untested_count", 4 to "retest_count", 5 to "failed_count") +
        (6..12).associateWith { "custom_status${it - 5}_count" }

    private fun counts(runIds: Collection<Int>): Array<Pair<String, Int>> {
        val statuses = d["tests"].filter { it.int("run_id") in runIds }.map(::statusOf)
        return countKeys.map { (status, key) -> key to statuses.count { it == status } }.toTypedArray()
    }

    private fun runJson(r: JsonObject) = r.with("url" to url("runs/view", r.id), *counts(listOf(r.id)))

    private fun entriesOf(plan: JsonObject) = (plan["entries"] as? JsonArray).orEmpty().map { it as JsonObject }

    private fun planJson(p: JsonObject, entries: Boolean): JsonObject {
        val json = JsonObject(p - "entries").with("url" to url("plans/view", p.id), *counts(d["runs"].filter { it.int("plan_id") == p.id }.map { it.id }))
        return if (entries) json.with("entries" to entriesOf(p).map { entryJson(p, it) }) else json
    }

    /** An entry with its runs (the runs with its entry_id), which carry the plan's created_on/created_by. */
    private fun entryJson(plan: JsonObject, e: JsonObject) = JsonObject(e - "runs").with("runs" to
        d["runs"].filter { it.str("entry_id") == e.str("id") }.sortedBy { it.id }
            .map { runJson(it).with("created_on" to plan["created_on"], "created_by" to plan["created_by"]) })

    // --- writes (each runs inside a transaction: on an error nothing is stored) ----------------------

    private fun now() = Instant.now().epochSecond

    private fun Call.createRun(
        projectId: Int, suite: JsonObject, name: String, description: String?, milestoneId: Int?, assignedTo: Int?,
        includeAll: Boolean, caseIds: List<Int>?, plan: JsonObject?, entryId: String?, entryIndex: Int?, configIds: List<Int>,
    ): JsonObject {
        val suiteCases = d["cases"].filter { it.int("suite_id") == suite.id }.map { it.id }
        val cases = if (includeAll) suiteCases else caseIds.orEmpty().distinct().onEach { if (it !in suiteCases) invalid("case_ids", "list of test cases of the suite") }
        val config = configIds.takeIf { it.isNotEmpty() }?.joinToString(", ") { find("configs", it, "config_ids", "list of configurations").str("name")!! }
        val run = obj(
            "id" to d.nextId("runs"), "project_id" to projectId, "suite_id" to suite.id, "name" to name, "description" to description,
            "milestone_id" to milestoneId, "assignedto_id" to assignedTo, "include_all" to includeAll, "is_completed" to false,
            "completed_on" to null, "created_on" to (plan?.get("created_on") ?: now()), "created_by" to (plan?.get("created_by") ?: userId),
            "plan_id" to plan?.id, "entry_id" to entryId, "entry_index" to entryIndex, "config" to config, "config_ids" to configIds,
        )
        d["runs"] += run
        cases.forEach { d["tests"] += obj("id" to d.nextId("tests"), "run_id" to run.id, "case_id" to it, "status_id" to 3, "assignedto_id" to assignedTo) }
        return run
    }

    /** Adds an entry (one run per `runs[]` item, or one run) to the plan and returns the stored entry. */
    private fun Call.addEntry(planId: Int, e: JsonObject): JsonObject {
        val plan = plan(planId)
        val project = project(plan.int("project_id"))
        val suite = suiteIn(project, e.int("suite_id") ?: required("suite_id"))
        val entryId = UUID.randomUUID().toString()
        val entries = entriesOf(plan)
        val name = e.str("name") ?: suite.str("name")!!
        val includeAll = e.bool("include_all") ?: true
        val runItems = (e["runs"] as? JsonArray)?.map { it as? JsonObject ?: invalid("runs", "list of runs") } ?: listOf(JsonObject(emptyMap()))
        val runs = runItems.map { r ->
            createRun(
                project.id, suite, name, e.str("description"), plan.int("milestone_id"), assignee(r) ?: assignee(e),
                r.bool("include_all") ?: includeAll, r.ints("case_ids") ?: e.ints("case_ids"), plan, entryId, entries.size + 1,
                r.ints("config_ids") ?: e.ints("config_ids").orEmpty(),
            )
        }
        val entry = obj(
            "id" to entryId, "suite_id" to suite.id, "name" to name, "description" to e.str("description"), "include_all" to includeAll,
            "case_ids" to e.ints("case_ids"), "config_ids" to (e.ints("config_ids").orEmpty() + runs.flatMap { it.ints("config_ids")!! }).distinct(),
            "assignedto_id" to assignee(e),
        )
        d.replace("plans", plan.with("entries" to entries + entry))
        return entry
    }

    /** Stores one result per (test, sent result); a test follows the newest status and a sent assignee. */
    private fun Call.addResults(items: List<Pair<JsonObject, JsonObject>>): List<JsonObject> {
        val resultKeys = d["result_fields"].mapNotNull { it.str("system_name") }
        return items.map { (test, r) ->
            r.int("status_id")?.let { find("statuses", it, "status_id", "status") }
            val assignedTo = assignee(r)
            val result = obj(
                "id" to d.nextId("results"), "test_id" to test.id, "status_id" to r.int("status_id"), "created_on" to now(),
                "created_by" to userId, "assignedto_id" to assignedTo, "comment" to r.str("comment"), "version" to r.str("version"),
                "elapsed" to r.str("elapsed"), "defects" to r.str("defects"),
            ).with(*resultKeys.filter { it in r }.map { it to r[it] }.toTypedArray())
            d["results"] += result
            if (assignedTo != null) d.replace("tests", d.byId("tests", test.id)!!.with("assignedto_id" to assignedTo))
            result
        }
    }
}
