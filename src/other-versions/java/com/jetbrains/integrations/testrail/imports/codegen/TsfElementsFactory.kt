/*
 * Turns TestRail project data into test-specification objects: plans, runs, execution results, and
 * a suite tree of projects, suites, sections and test cases. Each element gets a prefixed id,
 * package name, URL and "testrail_*" metadata pairs, and is stored in the shared TsfElementsCache
 * under its TestRail id. Runs and results look up cases, suites and plans in that cache. If those
 * have not been generated first, a run falls back to an empty case container and a result carries
 * only the test title. Case text fields are split by the markdown splitter into node trees, and
 * each node becomes an arrange, act or assert instruction with its children nested under it.
 */
package com.jetbrains.integrations.testrail.imports.codegen

import com.codepine.api.testrail.model.Run
import com.codepine.api.testrail.model.Status
import com.codepine.api.testrail.model.Test
import com.codepine.api.testrail.model.User
import com.jetbrains.integrations.core.imports.codegen.LiteralToIdentifierConverter
import com.jetbrains.integrations.core.imports.codegen.withNormalNewlines
import com.jetbrains.integrations.core.imports.codegen.markdown.BulletedListSplitter
import com.jetbrains.integrations.core.imports.codegen.markdown.LeadingCapsSplitter
import com.jetbrains.integrations.core.imports.codegen.markdown.MarkdownSplitter
import com.jetbrains.integrations.core.imports.codegen.markdown.MarkdownSyntaxNode
import com.jetbrains.integrations.core.imports.codegen.markdown.NumberedListSplitter
import com.jetbrains.integrations.core.imports.codegen.markdown.ParagraphSplitter
import com.jetbrains.integrations.core.imports.codegen.markdown.SameLeadingWordSplitter
import com.jetbrains.integrations.testrail.imports.TsfElementsCache
import com.jetbrains.integrations.testrail.imports.settings.TestRailImportSettings
import com.jetbrains.integrations.testrail.model.TestRailProjectWrapper
import com.jetbrains.integrations.testrail.model.TestRailSectionWrapper
import com.jetbrains.integrations.testrail.model.TestRailSuiteWrapper
import com.jetbrains.integrations.testrail.model.customExpected
import com.jetbrains.integrations.testrail.model.customGoals
import com.jetbrains.integrations.testrail.model.customMission
import com.jetbrains.integrations.testrail.model.customPreconds
import com.jetbrains.integrations.testrail.model.customSteps
import com.jetbrains.integrations.testrail.model.customStepsSeparated
import com.jetbrains.test.assist.model.sessions.guided.controllers.AvailableTestExecutionStatusesProvider
import com.jetbrains.tests.specification.TestCase
import com.jetbrains.tests.specification.TestCaseExecutionResult
import com.jetbrains.tests.specification.TestExecutionResult
import com.jetbrains.tests.specification.TestPlan
import com.jetbrains.tests.specification.TestRun
import com.jetbrains.tests.specification.TestRunProgressSummary
import com.jetbrains.tests.specification.TestSuite
import com.jetbrains.tests.specification.asContainer
import com.jetbrains.tests.specification.dynamic.TestExecutionAgent
import com.jetbrains.tests.specification.steps.manual.InstructionStepsReceiver
import com.jetbrains.tests.specification.steps.manual.act
import com.jetbrains.tests.specification.steps.manual.arrange
import com.jetbrains.tests.specification.steps.manual.assert
import com.jetbrains.tests.specification.test

import org.intellij.lang.annotations.Language
import java.io.Closeable

/**
 * Builds specification elements from TestRail wrappers, using the status provider to map TestRail
 * status names and the cache to link runs and results back to generated cases, suites and plans.
 */
class TsfElementsFactory(
    settings: TestRailImportSettings,
    private val statusProvider: AvailableTestExecutionStatusesProvider,
    private val cache: TsfElementsCache,
    converter: LiteralToIdentifierConverter = LiteralToIdentifierConverter.kotlinSpecific(),
    // Each splitter hands its output on to the next one in the chain
    markdownSplitter: MarkdownSplitter = ParagraphSplitter(
        BulletedListSplitter(
            NumberedListSplitter(
                SameLeadingWordSplitter(
                    LeadingCapsSplitter()
                )
            )
        )
    )
) : TestSuiteGenerator(settings, converter, markdownSplitter), Closeable {

    /**
     * Produces a display name for a bundle of projects; for example, projects A, B and C give
     * "TestRail projects A, B and C", one project A gives "TestRail project A", and an empty list
     * gives "Empty bundle".
     */
    fun calculateName(projects: List<TestRailProjectWrapper>): String {
        return buildString {
            append(
                when (projects.size) {
                    0 -> "Empty bundle"
                    1 -> "TestRail project "
                    else -> "TestRail projects "
                }
            )
            projects.forEachIndexed { i, project ->
                append(project.raw.name)
                // The next-to-last name is followed by " and ", the last by nothing, and all
                // others by ", "; with one project, i is 0 = size - 1, so no separator is added.
                when (i) {
                    projects.size - 2 -> append(" and ")
                    projects.size - 1 -> {
                    }
                    else -> append(", ")
                }
            }
        }
    }

    /**
     * Creates one TestPlan per plan of the project and caches each under its plan id, so a run
     * whose planId points at it can use it as its case container.
     */
    fun generateTestPlansFromProject(
        testRailProject: TestRailProjectWrapper
    ): List<TestPlan> {
        return testRailProject.plans.map { testRailPlan ->
            val plan = TestPlan(
                name = testRailPlan.name ?: "",
                description = testRailPlan.description ?: ""
            )
            plan.apply {
                id("PLAN-${testRailPlan.id}")
                packageName(testRailProject, testRailPlan)
                url(testRailPlan.url)
                // The "testrail_suite_id" key is filled with the project's raw id here, as in the
                // other generators.
                plan.meta("testrail_suite_id" to testRailProject.raw.id.toString())
                plan.meta("testrail_plan_id" to testRailPlan.id.toString())
            }
            cache.cache(testRailPlan.id, plan)
            plan
        }
    }

    fun generateTestRunsFromProject(
        testRailProject: TestRailProjectWrapper
    ): List<TestRun> {
        return testRailProject.runs.map { testRailRun ->
            generateTestRun(testRailProject, testRailRun)
        }
    }

    /**
     * Builds one run, taking its cases from the cache, and caches the resulting ImportedTestRun
     * under the run id.
     */
    fun generateTestRun(
        testRailProject: TestRailProjectWrapper,
        testRailRun: Run
    ): TestRun {
        // Prefer the run's own cases, then its suite, then its plan
        val testCaseContainer = testRailRun.caseIds?.mapNotNull {
            // Cases missing from the cache are dropped; when caseIds is non-null, even an
            // all-missing list gives an empty container and the suite and plan are not consulted.
            cache.case(it)
        }?.asContainer() ?: testRailRun.suiteId?.let {
            cache.suite(it)
        } ?: testRailRun.planId?.let {
            cache.plan(it)
        } ?: emptyList<TestCase>().asContainer()
        // Counts are passed in the order untested, passed, failed, retest, blocked.
        val progress = TestRunProgressSummary(
            testRailRun.untestedCount,
            testRailRun.passedCount,
            testRailRun.failedCount,
            testRailRun.retestCount,
            testRailRun.blockedCount
        )

        // The run keeps both its own id and the project id in addition to the resolved case
        // container and progress.
        return ImportedTestRun(
            testRailRun.id,
            testRailProject.projectId,
            testRailRun.name ?: "",
            testRailRun.description ?: "",
            testCaseContainer,
            progress
        ).apply {
            id("RUN-${testRailRun.id}")
            packageName(testRailProject, testRailRun)
            url(testRailRun.url)
            meta("testrail_suite_id" to testRailProject.raw.id.toString())
            meta("testrail_run_id" to testRailRun.id.toString())
        }.also {
            cache.cache(testRailRun.id, it)
        }
    }

    /**
     * Wraps one TestRail test outcome; the agent's name is the assignee's name, or "N/A" when
     * there is no assignee or it has no name.
     */
    fun createTestResult(
        project: TestRailProjectWrapper,
        test: Test,
        caseId: Int,
        assignedto: User?,
        status: Status?
    ): TestExecutionResult {
        val testCase = cache.case(caseId)
        val agent = object : TestExecutionAgent {
            override val name: String
                get() = assignedto?.name ?: "N/A"
        }
        // The status is resolved by its name through the status provider.
        val executionStatus = statusProvider.fromString(status?.name.toString())
        // A case id found in the cache yields a TestCaseExecutionResult tied to that TestCase;
        // otherwise the result is identified only by the test title.
        return if (testCase == null) {
            TestExecutionResult(
                test.title,
                executionStatus,
                agent
            )
        } else {
            TestCaseExecutionResult(
                testCase,
                executionStatus,
                agent
            )
        }.apply {
            id("TEST-${test.id}")
            meta("testrail_suite_id" to project.raw.id.toString())
            meta("testrail_run_id" to test.runId.toString())
        }
    }

    /**
     * Hands each project's suite to the callback as soon as it is built, in project order, instead
     * of returning a list.
     */
    fun generateTestCaseSuitesFromProjects(
        projects: List<TestRailProjectWrapper>,
        processGeneratedSuite: (TestSuite) -> Unit
    ) {
        projects.forEach {
            processGeneratedSuite(generateTestCaseSuitesFromProject(it))
        }
    }

    /**
     * Builds the root suite for a project, with one child hierarchy per TestRail suite, and caches
     * it under the project id.
     */
    fun generateTestCaseSuitesFromProject(
        project: TestRailProjectWrapper
    ): TestSuite {
        return TestSuite(
            name = project.raw.name ?: "",
            description = project.raw.announcement ?: ""
        ).apply {
            id("PROJECT-${project.raw.id}")
            packageName(project.packageName)
            url(project.raw.url)
            meta("testrail_suite_id" to project.raw.id.toString())
        }.apply {
            project.suites.forEach {
                include(generateTestSuiteHierarchy(project, it))
            }
        }.also {
            cache.cache(project.raw.id, it)
        }
    }

    /**
     * Builds one TestRail suite as a TestSuite whose children follow the section parent/child
     * tree, then caches it under the suite id.
     */
    internal fun generateTestSuiteHierarchy(
        project: TestRailProjectWrapper,
        suite: TestRailSuiteWrapper
    ): TestSuite {
        val suiteTestSuite = TestSuite(
            name = suite.raw.name ?: "",
            description = suite.raw.description ?: ""
        ).apply {
            id("SUITE-${suite.raw.id}")
            packageName(project, suite)
            url(suite.raw.url)
            meta("testrail_suite_id" to project.raw.id.toString())
            meta("testrail_suite_id" to suite.raw.id.toString())
        }

        // Every section is built before any linking, so a child section listed before its parent
        // still finds the parent in the map.
        val sections = suite.sortedSections
        val suites =
            sections.associate { it.testRail.id to generateTestSuite(project, suite, it) }

        // Root sections go into the suite itself, nested ones into their parent section
        sections.forEach { section ->
            if (section.testRail.parentId == null) {
                // A section whose parentId is not among this suite's sections raises
                // IllegalStateException, which stops the whole hierarchy.
                suiteTestSuite.include(suites[section.testRail.id] ?: throw IllegalStateException(
                    "Association error. Could no find suite for corresponding section id: ${section.testRail.id}"
                )
                )
            } else {
                (suites[section.testRail.parentId]
                    ?: throw IllegalStateException(
                        "Association error. Could no find suite for corresponding se   ction id: ${section.testRail.id}"
                    ))
                    .include(
                        suites[section.testRail.id]
                            ?: throw IllegalStateException(
                                "Association error. Could no find suite for corresponding section id: ${section.testRail.id}"
                            )
                    )
            }
        }

        cache.cache(suite.raw.id, suiteTestSuite)
        return suiteTestSuite
    }

    /**
     * Builds the TestSuite for one section with its test cases; for example, a computed package
     * "app.auth" and section "Login" give package "app.auth.Login", and an empty package gives
     * just "Login".
     */
    private fun generateTestSuite(
        project: TestRailProjectWrapper,
        suite: TestRailSuiteWrapper,
        section: TestRailSectionWrapper
    ): TestSuite {
        val sectionName = section.testRail.name ?: ""
        val testSuitePackageName = computePackageName(project, suite, section).let { sectionPackage ->
            (if (sectionPackage.isEmpty()) "" else "$sectionPackage.") + sectionName
        }

        return TestSuite(name = sectionName).apply {
            id("SECTION-${section.testRail.id}")
            packageName(testSuitePackageName)
            meta("testrail_suite_id" to project.raw.id.toString())
            meta("testrail_suite_id" to suite.raw.id.toString())
            meta("testrail_section_id" to section.testRail.id.toString())
            // A runId of 0 adds no run metadata; any other value is recorded.
            if (section.runId != 0) {
                meta("testrail_run_id" to section.runId.toString())
            }
        }.apply {
            // Each entry pairs a test id with its case; a test id of 0 likewise adds no
            // "testrail_test_id".
            section.sortedCases.forEach { (testId, case) ->
                val tc = test(name = case.title ?: "") {
                    id("CASE-${case.id}")
                    meta("testrail_case_id" to case.id.toString())
                    if (testId != 0) {
                        meta("testrail_test_id" to testId.toString())
                    }
                    // Tags and extra metadata come from the import settings for each case;
                    // metadata values get their newlines normalised.
                    tag(*settings.getTags(case).toTypedArray())
                    settings.getMetadata(case).forEach { (key, value) ->
                        meta(key to value.withNormalNewlines)
                    }
                    // Custom fields with a null key are skipped, and a null value is stored as
                    // "N/A".
                    case.customFields?.forEach {
                        it.key?.let { key ->
                            meta(key to (it.value?.toString() ?: "N/A"))
                        }
                    }
                    // Steps are added in this order: preconditions as arrange, main steps as act,
                    // then each separated step as an act followed by its expected assert, and
                    // finally expected result, mission and goals as asserts.
                    arrangeAll(case.customPreconds.withNormalNewlines)
                    actAll(case.customSteps.withNormalNewlines)
                    case.customStepsSeparated.forEach { separatedStep ->
                        actAll(separatedStep.content.withNormalNewlines)
                        assertAll(separatedStep.expected.withNormalNewlines)
                    }
                    assertAll(case.customExpected.withNormalNewlines)
                    assertAll(case.customMission.withNormalNewlines)
                    assertAll(case.customGoals.withNormalNewlines)
                }
                // Each built case is cached under its case id.
                cache.cache(case.id, tc)
            }
        }.also {
            cache.cache(section.testRail.id, it)
        }
    }

    // Each markdown step becomes an instruction; nothing is added for a missing text
    private fun TestCase.arrangeAll(@Language("Markdown") arrange: String?) =
        arrange?.let { markdownSplitter.split(it).forEach { step -> arrange(step) } }

    private fun TestCase.actAll(@Language("Markdown") act: String?) =
        act?.let { markdownSplitter.split(it).forEach { step -> act(step) } }

    private fun TestCase.assertAll(@Language("Markdown") assert: String?) =
        assert?.let { markdownSplitter.split(it).forEach { step -> assert(step) } }

    /**
     * The node's text, with trailing whitespace trimmed, becomes one arrange instruction, and its
     * child nodes are added as nested arrange instructions inside it, recursing to the depth of
     * the markdown tree.
     */
    private fun InstructionStepsReceiver.arrange(step: MarkdownSyntaxNode) {
        arrange(step.text.trimEnd()) {
            step.children.forEach {
                arrange(it)
            }
        }
    }

    /**
     * Mirrors the arrange recursion for act instructions: each child node becomes a nested act
     * step.
     */
    private fun InstructionStepsReceiver.act(step: MarkdownSyntaxNode) {
        act(step.text.trimEnd()) {
            step.children.forEach {
                act(it)
            }
        }
    }
    /**
     * Mirrors the arrange recursion for assert instructions: each child node becomes a nested
     * assert step.
     */
    private fun InstructionStepsReceiver.assert(step: MarkdownSyntaxNode) {
        assert(step.text.trimEnd()) {
            step.children.forEach {
                assert(it)
            }
        }
    }

    override fun close() {
    }
}
