/*
 * Turns TestRail projects, plans, runs, suites, sections, cases and tests into imported
 * test-specification objects, giving each a prefixed id, a package name, a URL and TestRail
 * metadata. Plans, runs, project suites, suite hierarchies, sections and cases are all registered
 * in the shared TsfElementsCache under their TestRail ids. createTestResult looks the case up in
 * that same cache, so a result is linked to a case only if that case was generated and cached
 * earlier. Within a suite, all section suites are built first and then wired into a tree by
 * parentId. Case text fields have their newlines normalized and are split into nested arrange, act
 * and assert steps.
 */
package com.jetbrains.integrations.testrail.imports.codegen

import com.codepine.api.testrail.model.Run
import com.codepine.api.testrail.model.Status
import com.codepine.api.testrail.model.Test
import com.codepine.api.testrail.model.User
import com.jetbrains.integrations.core.ImportedTestCaseExecutionResult
import com.jetbrains.integrations.core.ImportedTestExecutionResult
import com.jetbrains.integrations.core.ImportedTestPlan
import com.jetbrains.integrations.core.ImportedTestRun
import com.jetbrains.integrations.core.ImportedTestSuite
import com.jetbrains.integrations.core.imports.codegen.LiteralToIdentifierConverter
import com.jetbrains.integrations.core.imports.codegen.getWithNormalNewlines
import com.jetbrains.integrations.core.imports.codegen.markdown.BulletedListSplitter
import com.jetbrains.integrations.core.imports.codegen.markdown.LeadingCapsSplitter
import com.jetbrains.integrations.core.imports.codegen.markdown.MarkdownSplitter
import com.jetbrains.integrations.core.imports.codegen.markdown.MarkdownSyntaxNode
import com.jetbrains.integrations.core.imports.codegen.markdown.NumberedListSplitter
import com.jetbrains.integrations.core.imports.codegen.markdown.ParagraphSplitter
import com.jetbrains.integrations.core.imports.codegen.markdown.SameLeadingWordSplitter
import com.jetbrains.integrations.testrail.imports.TsfElementsCache
import com.jetbrains.integrations.testrail.imports.settings.TestRailIntegrationSettings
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
import com.jetbrains.tests.specification.TestExecutionResult
import com.jetbrains.tests.specification.TestRunProgressSummary
import com.jetbrains.tests.specification.TestSuite
import com.jetbrains.tests.specification.dynamic.TestExecutionAgent
import com.jetbrains.tests.specification.steps.manual.InstructionStepsReceiver
import com.jetbrains.tests.specification.steps.manual.act
import com.jetbrains.tests.specification.steps.manual.arrange
import com.jetbrains.tests.specification.steps.manual.assert_
import com.jetbrains.tests.specification.test

import org.intellij.lang.annotations.Language

import java.io.Closeable

/**
 * The default markdown splitter nests paragraph, bulleted-list, numbered-list, same-leading-word
 * and leading-caps splitters, each one wrapping the next.
 */
class TestRailTsfElementsFactory(
  settings: TestRailIntegrationSettings,
  private val statusProvider: AvailableTestExecutionStatusesProvider,
  private val cache: TsfElementsCache,
  converter: LiteralToIdentifierConverter = LiteralToIdentifierConverter.kotlinSpecific(),
  markdownSplitter: MarkdownSplitter = ParagraphSplitter(
    BulletedListSplitter(NumberedListSplitter(SameLeadingWordSplitter(LeadingCapsSplitter())))
  )
) : TestSuiteGenerator(settings, converter, markdownSplitter), Closeable {
  /**
   * Joins the project names into one label. For example, [A, B, C] gives "TestRail projects A, B
   * and C", [A] gives "TestRail project A", and an empty list gives "Empty bundle".
   */
  fun calculateName(projects: List<TestRailProjectWrapper>): String = buildString {
    append(
      when (projects.size) {
        0 -> "Empty bundle"
        1 -> "TestRail project "
        else -> "TestRail projects "
      })
    projects.forEachIndexed { idx, project ->
      append(project.raw.name)
      append(
        when (idx) {
          // With two projects, index 0 equals size - 2 and gets " and ". With one project, size -
          // 2 is -1, so no index matches it and the single name gets the empty suffix.
          projects.size - 2 -> " and "
          projects.size - 1 -> ""
          else -> ", "
        })
    }
  }

  /**
   * Makes one ImportedTestPlan per plan, in list order, and caches it by plan id. The
   * testrail_suite_id meta entry holds the project's raw id, not a suite id.
   */
  fun generateTestPlansFromProject(testRailProject: TestRailProjectWrapper): List<ImportedTestPlan> {
    return testRailProject.plans.map { testRailPlan ->
      ImportedTestPlan(
        testRailPlan.id,
        testRailPlan.projectId,
        testRailPlan.name.orEmpty(),
        testRailPlan.description.orEmpty()
      ).apply {
        id("PLAN-${testRailPlan.id}")
        packageName(testRailProject, testRailPlan)
        url(testRailPlan.url)
        meta(
          "testrail_suite_id" to testRailProject.raw.id.toString(),
          "testrail_plan_id" to testRailPlan.id.toString(),
        )
      }.also { cache.cache(testRailPlan.id, it) }
    }
  }

  fun generateTestRunsFromProject(testRailProject: TestRailProjectWrapper): List<ImportedTestRun> {
    return testRailProject.runs.map { testRailRun ->
      generateTestRun(
        testRailProject,
        testRailRun
      )
    }
  }

  /**
   * Builds an ImportedTestRun with id RUN-<run id>, attaches the run's progress counts and caches
   * the run by run id.
   */
  fun generateTestRun(testRailProject: TestRailProjectWrapper, testRailRun: Run): ImportedTestRun {
    // The counts are passed by position in the order untested, passed, failed, retest, blocked, so
    // they must follow the parameter order of TestRunProgressSummary.
    val summary = TestRunProgressSummary(
      testRailRun.untestedCount,
      testRailRun.passedCount,
      testRailRun.failedCount,
      testRailRun.retestCount,
      testRailRun.blockedCount,
    )
    return ImportedTestRun(
      testRailRun.id,
      testRailProject.projectId,
      testRailRun.name.orEmpty(),
      testRailRun.description.orEmpty(),
      summary
    ).apply {
      id("RUN-${testRailRun.id}")
      packageName(testRailProject, testRailRun)
      url(testRailRun.url)
      meta(
        "testrail_suite_id" to testRailProject.raw.id.toString(),
        "testrail_run_id" to testRailRun.id.toString(),
      )
    }.also { cache.cache(testRailRun.id, it) }
  }

  fun createTestResult(
    project: TestRailProjectWrapper,
    test: Test,
    caseId: Int,
    assignedto: User?,
    status: Status?
  ): ImportedTestExecutionResult {
    // A null result means no case with this id is in the cache, and the code then falls back to a
    // result that carries only the test title.
    val testCase = cache.case(caseId)
    // The agent name is read from assignedto on each access and becomes "N/A" when nobody is
    // assigned.
    val agent = object : TestExecutionAgent {
      override val name: String
        get() = assignedto?.name ?: "N/A"
    }
    // A null status, or a status with a null name, reaches fromString as the text "null", because
    // toString on a null receiver returns that string.
    val executionStatus = statusProvider.fromString(status?.name.toString())
    // A cached case gives an ImportedTestCaseExecutionResult tied to that case; otherwise the
    // result holds only the test id, project id and title.
    val result: ImportedTestExecutionResult = if (testCase == null) ImportedTestExecutionResult(
      test.id,
      project.raw.id,
      test.title,
      executionStatus,
      agent
    ) else ImportedTestCaseExecutionResult(
      test.id,
      project.raw.id,
      testCase,
      executionStatus,
      agent
    )
    return result
      .apply {
        id("TEST-${test.id}")
        meta(
          "testrail_suite_id" to project.raw.id.toString(),
          "testrail_run_id" to test.runId.toString()
        )
      }
  }

  /**
   * Wraps projectId in a new TestRailProjectWrapper and takes the case id from the test itself,
   * then delegates to the full overload.
   */
  fun createTestResult(projectId: Int, test: Test, status: Status?, assignedTo: User?): ImportedTestExecutionResult =
    createTestResult(TestRailProjectWrapper { id = projectId }, test, test.caseId, assignedTo, status)

  fun generateTestCaseSuitesFromProjects(
    projects: List<TestRailProjectWrapper>,
    processGeneratedSuite: (TestSuite) -> Unit
  ) {
    // Hands each project's generated suite to the callback as soon as it is built, one project at
    // a time, in list order.
    projects.forEach { testRailProject ->
      processGeneratedSuite(generateTestCaseSuitesFromProject(testRailProject))
    }
  }

  /**
   * Builds the top-level suite for a project and includes one hierarchy per TestRail suite. The
   * project's raw id fills both of the first two constructor arguments, and the result is cached
   * under that id.
   */
  fun generateTestCaseSuitesFromProject(project: TestRailProjectWrapper): ImportedTestSuite {
    return ImportedTestSuite(
      project.raw.id,
      project.raw.id,
      project.raw.name.orEmpty(),
      project.raw.announcement.orEmpty()
    ).apply {
      id("PROJECT-${project.raw.id}")
      packageName(project.packageName)
      url(project.raw.url)
      meta(
        "testrail_suite_id" to project.raw.id.toString()
      )
      project.suites.forEach { suite ->
        include(generateTestSuiteHierarchy(project, suite))
      }
    }.also { cache.cache(project.raw.id, it) }
  }

  internal fun generateTestSuiteHierarchy(
    project: TestRailProjectWrapper,
    suite: TestRailSuiteWrapper
  ): ImportedTestSuite {
    return ImportedTestSuite(
      suite.raw.id,
      suite.raw.projectId,
      suite.raw.name.orEmpty(),
      suite.raw.description.orEmpty()
    ).apply {
      id("SUITE-${suite.raw.id}")
      packageName(project, suite)
      url(suite.raw.url)
      meta(
        "testrail_suite_id" to project.raw.id.toString(),
        "testrail_suite_id" to suite.raw.id.toString(),
      )
      // All section suites are created before any linking, so a parent can be found whatever the
      // section order. associate keeps the last entry if two sections share an id.
      val sections = suite.sortedSections
      val suites = sections.associate {
        it.raw.id to generateTestSuite(
          project,
          suite,
          it
        )
      }
      // A section with no parentId is included directly in this suite. Otherwise its suite goes
      // under the parent's suite; for example, section 5 with parentId 3 does
      // suites[3].include(suites[5]). A missing parent or child raises IllegalStateException.
      sections.forEach { section ->
        when (val parentId = section.raw.parentId) {
          null -> suites[section.raw.id]?.also { include(it) } ?: throw IllegalStateException(
            "Association error. Could no find suite for corresponding section id: ${section.raw.id}"
          )

          else -> suites[parentId]?.also { parent ->
            suites[section.raw.id]?.also { parent.include(it) }
              ?: throw IllegalStateException(
                "Association error. Could no find suite for corresponding section id: ${section.raw.id}"
              )
          } ?: throw IllegalStateException(
            "Association error. Could no find suite for corresponding se   ction id: ${section.raw.id}"
          )
        }
      }
    }.also { cache.cache(suite.raw.id, it) }
  }

  private fun generateTestSuite(
    project: TestRailProjectWrapper,
    suite: TestRailSuiteWrapper,
    section: TestRailSectionWrapper
  ): ImportedTestSuite {
    val name = section.raw.name.orEmpty()
    val basePackage = computePackageName(project, suite, section)
    // Adds the section name to the computed package. For example, base "a.b" with name "Login"
    // gives "a.b.Login", and an empty base gives just "Login".
    val packageName = "${if (basePackage.isEmpty()) "" else "$basePackage."}${name}"

    return ImportedTestSuite(
      section.raw.id,
      project.projectId,
      name
    ).apply {
      id("SECTION-${section.raw.id}")
      packageName(packageName)
      meta(
        "testrail_suite_id" to project.raw.id.toString(),
        "testrail_suite_id" to suite.raw.id.toString(),
        "testrail_section_id" to section.raw.id.toString(),
      )
      // A runId of 0 adds no run metadata, so the testrail_run_id entry appears only for sections
      // tied to a run.
      if (section.runId != 0) {
        meta(
          "testrail_run_id" to section.runId.toString()
        )
      }
      // Each entry is split into a test id and a case. A test id of 0 leaves out testrail_test_id,
      // and each generated case is cached by its TestRail case id.
      section.sortedCases.forEach { (testId, testRailCase) ->
        test(testRailCase.title.orEmpty()) {
          id("CASE-${testRailCase.id}")
          meta(
            "testrail_case_id" to testRailCase.id.toString(),
          )
          if (testId != 0) {
            meta(
              "testrail_test_id" to testId.toString()
            )
          }
          // tags and metadata are extension members resolved inside the settings scope, so what
          // they return is decided by TestRailIntegrationSettings.
          tag(*with(settings) { testRailCase.tags }.toTypedArray())
          with(settings) { testRailCase.metadata }.forEach {
            meta(it.key to it.value.getWithNormalNewlines())
          }
          // Custom fields with a null key are skipped, and a null value is stored as "N/A".
          testRailCase.customFields?.let { customFields ->
            customFields.forEach {
              if (it.key != null) {
                meta(it.key to (it.value?.toString() ?: "N/A"))
              }
            }
          }
          // Step order is: preconditions as arrange, steps as act, then each separated step as an
          // act followed by its assert, and finally the expected, mission and goals fields as
          // asserts. A null field adds nothing.
          arrangeAll(testRailCase.customPreconds.getWithNormalNewlines())
          actAll(testRailCase.customSteps.getWithNormalNewlines())
          testRailCase.customStepsSeparated.forEach {
            actAll(it.content.getWithNormalNewlines())
            assertAll(it.expected.getWithNormalNewlines())
          }
          assertAll(testRailCase.customExpected.getWithNormalNewlines())
          assertAll(testRailCase.customMission.getWithNormalNewlines())
          assertAll(testRailCase.customGoals.getWithNormalNewlines())
        }.also {
          cache.cache(testRailCase.id, it)
        }
      }
    }.also {
      cache.cache(section.raw.id, it)
    }
  }

  /**
   * The body is empty, so closing this factory releases nothing held by it.
   */
  override fun close() {
  }

  /**
   * Splits the markdown into syntax nodes and adds each top-level node as an arrange step. For
   * null markdown it returns null and adds no steps. actAll and assertAll below follow the same
   * pattern.
   */
  private fun TestCase.arrangeAll(@Language("Markdown") markdown: String?) =
    markdown?.let {
      markdownSplitter.split(it).forEach {
        arrange(it)
      }
    }

  private fun TestCase.actAll(@Language("Markdown") markdown: String?) =
    markdown?.let {
      markdownSplitter.split(it).forEach {
        act(it)
      }
    }

  private fun TestCase.assertAll(@Language("Markdown") markdown: String?) =
    markdown?.let {
      markdownSplitter.split(it).forEach {
        assert(it)
      }
    }

  /**
   * Adds the node's text, with trailing whitespace trimmed, as a step. Inside its block, each
   * child node recurses through this same overload, so nested list items become nested steps.
   */
  private fun InstructionStepsReceiver.arrange(step: MarkdownSyntaxNode): Unit {
    this.arrange(step.text.trimEnd().toString()) {
      step.children.forEach { arrange(it) }
    }
  }

  private fun InstructionStepsReceiver.act(step: MarkdownSyntaxNode): Unit {
    this.act(step.text.trimEnd().toString()) {
      step.children.forEach { act(it) }
    }
  }

  private fun InstructionStepsReceiver.assert(step: MarkdownSyntaxNode): Unit {
    // Calls the library's assert_ for the step text and recurses into the child nodes the same way
    // the arrange and act overloads do.
    this.assert_(step.text.trimEnd().toString()) {
      step.children.forEach { assert(it) }
    }
  }
}
