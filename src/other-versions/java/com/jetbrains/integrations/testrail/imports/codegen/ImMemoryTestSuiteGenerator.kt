/*
 * Turns TestRail projects into in-memory TestSuite trees: each project's suites become top-level
 * TestSuites, each section becomes a nested suite, and each case becomes a test whose text fields
 * are turned into arrange, act and assert steps. Control runs from
 * generateTestCaseSuitesFromProjects through each project and suite down to the per-section
 * builder, and every top-level suite goes to a caller-supplied callback. Case text is normalised
 * for newlines, split by the shared markdownSplitter into a node tree, and walked recursively so
 * that child nodes become nested steps.
 */
package com.jetbrains.integrations.testrail.imports.codegen

import com.jetbrains.integrations.core.imports.codegen.LiteralToIdentifierConverter
import com.jetbrains.integrations.core.imports.codegen.getWithNormalNewlines
import com.jetbrains.integrations.core.imports.codegen.markdown.BulletedListSplitter
import com.jetbrains.integrations.core.imports.codegen.markdown.LeadingCapsSplitter
import com.jetbrains.integrations.core.imports.codegen.markdown.MarkdownSplitter
import com.jetbrains.integrations.core.imports.codegen.markdown.MarkdownSyntaxNode
import com.jetbrains.integrations.core.imports.codegen.markdown.NumberedListSplitter
import com.jetbrains.integrations.core.imports.codegen.markdown.ParagraphSplitter
import com.jetbrains.integrations.core.imports.codegen.markdown.SameLeadingWordSplitter
import com.jetbrains.integrations.testrail.imports.settings.TestRailImportSettings
import com.jetbrains.integrations.testrail.model.TestRailProject
import com.jetbrains.integrations.testrail.model.TestRailSection
import com.jetbrains.integrations.testrail.model.TestRailSuite
import com.jetbrains.integrations.testrail.model.customExpected
import com.jetbrains.integrations.testrail.model.customGoals
import com.jetbrains.integrations.testrail.model.customMission
import com.jetbrains.integrations.testrail.model.customPreconds
import com.jetbrains.integrations.testrail.model.customSteps
import com.jetbrains.integrations.testrail.model.customStepsSeparated
import com.jetbrains.tests.specification.TestCase
import com.jetbrains.tests.specification.TestSuite
import com.jetbrains.tests.specification.steps.manual.InstructionStepsReceiver
import com.jetbrains.tests.specification.steps.manual.act
import com.jetbrains.tests.specification.steps.manual.arrange
import com.jetbrains.tests.specification.steps.manual.assert

/**
 * By default the splitter is a nested chain with ParagraphSplitter outermost and
 * LeadingCapsSplitter innermost. settings, converter and markdownSplitter are handed to
 * TestSuiteGenerator, which also supplies packageName.
 */
class ImMemoryTestSuiteGenerator(
    settings: TestRailImportSettings,
    converter: LiteralToIdentifierConverter = LiteralToIdentifierConverter.kotlinSpecific(),
    markdownSplitter: MarkdownSplitter = ParagraphSplitter(BulletedListSplitter(NumberedListSplitter(SameLeadingWordSplitter(LeadingCapsSplitter()))))
) : TestSuiteGenerator(settings, converter, markdownSplitter) {

    // Generates suites for all projects and returns a readable name for the whole bundle
    fun generateTestCaseSuitesFromProjects(
        projects: List<TestRailProject>,
        processGeneratedSuite: (TestSuite) -> Unit
    ) = buildString {
        // The prefix depends on the count, and each name is followed by a separator chosen by its
        // index. For projects A, B and C, the separators are ", " at index 0, " and " at index 1
        // (size-2) and "" at index 2, giving "TestRail projects A, B and C". With one project,
        // index 0 equals size-1, so nothing follows the name.
        append(when (projects.size) {
            0 -> "Empty bundle"
            1 -> "TestRail project "
            else -> "TestRail projects "
        })
        projects.forEachIndexed { i, project ->
            append(project.raw.name)
            append(
                when (i) {
                    projects.size - 2 -> " and "
                    projects.size - 1 -> ""
                    else -> ", "
                }
            )

            // Suites are generated inside the naming loop, so the callback sees them in project
            // order while the name is being built.
            generateTestCaseSuitesFromProject(project, processGeneratedSuite)
        }
    }

    private fun generateTestCaseSuitesFromProject(
        project: TestRailProject,
        processGeneratedSuite: (TestSuite) -> Unit
    ) {
        for (suite in project.suites) {
            generateTestCaseSuites(project, suite, processGeneratedSuite)
        }
    }

    internal fun generateTestCaseSuites(
        project: TestRailProject,
        suite: TestRailSuite,
        processGeneratedSuite: (TestSuite) -> Unit
    ) {
        val testSuite = TestSuite(
            name = suite.raw.name ?: "",
            desc = suite.raw.description ?: ""
        )

        // The metadata pairs are spread as vararg arguments to meta.
        testSuite.id(packageName(suite, project))
        val metadata = mutableMapOf(
            "testrail_suite_id" to "${suite.raw.id}"
        )
        testSuite.meta(*metadata.toList().toTypedArray())
        // The callback receives the suite before its sections are included below.
        processGeneratedSuite(testSuite)

        for (section in suite.sortedSections) {
            testSuite.include(generateTestCaseSuite(project, suite, section))
        }
    }

    private fun generateTestCaseSuite(
        project: TestRailProject,
        suite: TestRailSuite,
        section: TestRailSection
    ): TestSuite {
        val suiteName = section.raw.name ?: ""

        val testSuitePackage = packageName(section, project, suite)
        val testSuite = TestSuite(name = suiteName)

        // A dot is added only when the package is non-empty. An empty package gives just the
        // section name, and package "p" with section "S" gives "p.S".
        testSuite.id("${testSuitePackage.let { if (it.isEmpty()) it else "$it." }}$suiteName")
        val metadata: MutableMap<String, String> = mutableMapOf(
            "testrail_suite_id" to "${suite.raw.id}"
        )
        // A run id of 0 is left out of the metadata, and any other value is recorded.
        if (section.runId != 0) {
            metadata["testrail_run_id"] = "${section.runId}"
        }
        metadata["testrail_section_id"] = "${section.raw.id}"
        testSuite.meta(*metadata.toList().toTypedArray())

        for ((testId, tc) in section.sortedCases) {
            testSuite.test(tc.title ?: "") {
                // Each case carries its case id, plus its test id when testId is non-zero. The
                // settings metadata is added last with normalised newlines, so any key it shares
                // with these entries overrides them.
                meta(*mutableMapOf("testrail_case_id" to "${tc.id}")
                    .also { metadata ->
                        if (testId != 0) metadata["testrail_test_id"] = "$testId"
                    }.apply { putAll(settings.getMetadata(tc).mapValues { (_, v) -> v.getWithNormalNewlines() }) }
                    .toList().toTypedArray())
                tag(*settings.getTags(tc).toTypedArray())

                // The case fields are read in a fixed order: preconditions become arrange steps,
                // steps become act steps, and expected, mission and goals become assert steps. A
                // null field adds nothing.
                arrange(this, tc.customPreconds.getWithNormalNewlines())
                act(this, tc.customSteps.getWithNormalNewlines())
                assert(this, tc.customExpected.getWithNormalNewlines())
                assert(this, tc.customMission.getWithNormalNewlines())
                assert(this, tc.customGoals.getWithNormalNewlines())

                // Separated steps alternate, with each step's content acted and then its expected
                // text asserted.
                for (step in tc.customStepsSeparated) {
                    act(this, step.content.getWithNormalNewlines())
                    assert(this, step.expected.getWithNormalNewlines())
                }
            }
        }

        return testSuite
    }

    /**
     * Passing testCase where an InstructionStepsReceiver is expected means TestCase is one. Each
     * top-level node from the split goes to the node overload below.
     */
    private fun arrange(testCase: TestCase, arrange: String?) = arrange?.let {
        markdownSplitter.split(it).forEach { step -> arrange(testCase, step) }
    }

    private fun act(testCase: TestCase, act: String?) = act?.let {
        markdownSplitter.split(it).forEach { step -> act(testCase, step) }
    }

    fun assert(testCase: TestCase, assert: String?) = assert?.let {
        markdownSplitter.split(it).forEach { step -> assert(testCase, step) }
    }

    private fun arrange(
        arrangement: InstructionStepsReceiver,
        step: MarkdownSyntaxNode
    ) {
        // The node's text must not be null, or the `!!` throws. Trailing whitespace is trimmed,
        // and each child node is added inside this step's block, so it nests one level deeper.
        arrangement.arrange(step.text!!.trimEnd()) {
            step.children.forEach { arrange(this, it) }
        }
    }

    private fun act(
        action: InstructionStepsReceiver,
        step: MarkdownSyntaxNode
    ) {
        // This follows the same recursion as arrange, so nested markdown turns into nested act
        // steps.
        action.act(step.text!!.trimEnd()) {
            step.children.forEach { act(this, it) }
        }
    }

    private fun assert(
        assertion: InstructionStepsReceiver,
        step: MarkdownSyntaxNode
    ) {
        // This follows the same recursion for assertions, with each child becoming a sub-assertion
        // of its parent.
        assertion.assert(step.text!!.trimEnd()) {
            step.children.forEach { assert(this, it) }
        }
    }
}
