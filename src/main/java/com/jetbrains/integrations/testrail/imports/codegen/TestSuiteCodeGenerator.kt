/*
 * Generates Kotlin source from TestRail content. The project-level generate walks the suites, the
 * suite-level one walks their sorted sections, and each section goes to an abstract generate that
 * subclasses implement. The protected overload writes one section to a PrintWriter: package,
 * imports, an optional KDoc, @Meta annotations and a class, then one function per case whose
 * preconditions, steps and expectations become arrange, act and assert calls. Text from TestRail
 * enters the output as string literals built by literal or as identifiers from the converter; the
 * section description in the KDoc is the only exception.
 */
package com.jetbrains.integrations.testrail.imports.codegen

import com.codepine.api.testrail.model.User
import com.jetbrains.integrations.core.imports.codegen.LiteralToIdentifierConverter
import com.jetbrains.integrations.core.imports.codegen.markdown.MarkdownSplitter
import com.jetbrains.integrations.core.imports.codegen.markdown.MarkdownSyntaxNode
import com.jetbrains.integrations.core.imports.codegen.withNormalNewlines
import com.jetbrains.integrations.testrail.imports.settings.ExtendedTestRailIntegrationSettings
import com.jetbrains.integrations.testrail.model.TestRailProjectWrapper
import com.jetbrains.integrations.testrail.model.TestRailSectionWrapper
import com.jetbrains.integrations.testrail.model.TestRailSuiteWrapper
import com.jetbrains.integrations.testrail.model.customExpected
import com.jetbrains.integrations.testrail.model.customGoals
import com.jetbrains.integrations.testrail.model.customMission
import com.jetbrains.integrations.testrail.model.customPreconds
import com.jetbrains.integrations.testrail.model.customSteps
import com.jetbrains.integrations.testrail.model.customStepsSeparated
import com.jetbrains.util.ErrorHandler
import java.io.IOException
import java.io.PrintWriter

/**
 * Writes Kotlin test-suite sources: one class per section, one function per case, with the same
 * steps, tags and metadata that [TestRailTsfElementsFactory] builds in memory.
 */
abstract class TestSuiteCodeGenerator(
  settings: ExtendedTestRailIntegrationSettings,
  converter: LiteralToIdentifierConverter,
  markdownSplitter: MarkdownSplitter,
  protected val users: Map<Int, User>,
  protected val defaultImports: List<String>,
) : TestSuiteGenerator(settings, converter, markdownSplitter) {

  /**
   * One indent unit is indentWith repeated indentAmount times, so a space with an amount of 4
   * gives four spaces. Deeper levels repeat this unit.
   */
  private val indent: String = settings.indentWith.toString().repeat(settings.indentAmount)

  open fun generate(project: TestRailProjectWrapper, errorHandler: ErrorHandler) {
    project.suites.forEach { suite -> generate(project, suite, errorHandler) }
  }

  /**
   * A section that fails to be written is reported, and the other sections are still written.
   */
  open fun generate(project: TestRailProjectWrapper, suite: TestRailSuiteWrapper, errorHandler: ErrorHandler) {
    // Only IOException is caught per section. Any other exception ends the loop for this suite and
    // propagates.
    suite.sortedSections.forEach { section ->
      try {
        generate(project, suite, section, errorHandler)
      } catch (ioe: IOException) {
        errorHandler.onError(exception = ioe)
      }
    }
  }

  abstract fun generate(
    project: TestRailProjectWrapper,
    suite: TestRailSuiteWrapper,
    section: TestRailSectionWrapper,
    errorHandler: ErrorHandler
  )

  /**
   * Writes the source of one section to [out]: the package, the imports, and the section as a test
   * suite class holding one function per case.
   */
  protected open fun generate(
    project: TestRailProjectWrapper,
    suite: TestRailSuiteWrapper,
    section: TestRailSectionWrapper,
    packageName: CharSequence,
    out: PrintWriter,
    errorHandler: ErrorHandler
  ) {
    val name = section.raw.name.orEmpty()
    val description = section.raw.description.withNormalNewlines.orEmpty()
    out.println("package $packageName")
    out.println()
    defaultImports.forEach { out.println("import $it") }
    out.println()
    if (description.isNotEmpty()) {
      out.println("/**")
      description.replace("*/", "* /").lines().forEach { out.println(" * $it".trimEnd()) }
      out.println(" */")
    }
    out.println(meta(META_TESTRAIL_PROJECT_ID.name, project.raw.id.toString()))
    out.println(meta(META_TESTRAIL_SUITE_ID.name, suite.raw.id.toString()))
    out.println(meta(META_TESTRAIL_SECTION_ID.name, section.raw.id.toString()))
    // A runId of 0 writes no run annotation, and a testId of 0 is treated the same way below.
    if (section.runId != 0) {
      out.println(meta(META_TESTRAIL_RUN_ID.name, section.runId.toString()))
    }
    out.println("class ${converter.toIdentifier(name)} : TestSuite(${literal(name)}, ${literal(description)}) {")
    val functionNames = mutableSetOf<String>()
    section.sortedCases.forEach { (testId, case) ->
      var functionName = converter.toIdentifier(case.title.orEmpty())
      // A case whose identifier matches an earlier one gets " C" and its id appended. For example,
      // two cases titled Login where the second has id 42 give Login and `Login C42`. The new name
      // is recorded but not checked again, and the clash is reported without stopping generation.
      if (!functionNames.add(functionName)) {
        functionName = converter.toIdentifier("${case.title.orEmpty()} C${case.id}")
        functionNames += functionName
        errorHandler.onError(message = "Duplicate case title \"${case.title}\" in section \"$name\": C${case.id} generated as $functionName")
      }
      out.println()
      val tags = with(settings) { case.tags }
      if (tags.isNotEmpty()) {
        out.println("$indent@Tag(${tags.joinToString { literal(it) }})")
      }
      out.println(indent + meta(META_TESTRAIL_CASE_ID.name, case.id.toString()))
      if (testId != 0) {
        out.println(indent + meta(META_TESTRAIL_TEST_ID.name, testId.toString()))
      }
      // A null metadata value is written as N/A.
      with(settings) { case.metadata }.forEach { (key, value) ->
        out.println(indent + meta(key, value.withNormalNewlines ?: "N/A"))
      }
      // The creator and updater are written only when their id is a key in users.
      users[case.createdBy]?.let { out.println(indent + meta("created_by", it.name.orEmpty())) }
      users[case.updatedBy]?.let { out.println(indent + meta("updated_by", it.name.orEmpty())) }
      out.println("${indent}fun $functionName() {")
      // Steps are written in a fixed order: preconditions, steps, then the content and expected
      // result of each separated step, then expected, mission and goals.
      out.steps("arrange", case.customPreconds)
      out.steps("act", case.customSteps)
      case.customStepsSeparated.forEach {
        out.steps("act", it.content)
        out.steps("assert", it.expected)
      }
      out.steps("assert", case.customExpected)
      out.steps("assert", case.customMission)
      out.steps("assert", case.customGoals)
      out.println("$indent}")
    }
    out.println("}")
  }

  /**
   * A null markdown writes no step; each top-level node becomes one call of [verb].
   */
  private fun PrintWriter.steps(verb: String, markdown: String?) {
    // Depth 2 places top-level steps inside the function, which is itself inside the class.
    markdown.withNormalNewlines?.let { text ->
      markdownSplitter.split(text).forEach { step(verb, it, 2) }
    }
  }

  // Child nodes become nested calls of the same verb, one indent deeper.
  private fun PrintWriter.step(verb: String, node: MarkdownSyntaxNode, depth: Int) {
    // trimEnd drops trailing whitespace that the splitter leaves at the end of a node's text.
    val call = "${indent.repeat(depth)}$verb(${literal(node.text.trimEnd())})"
    if (node.children.isEmpty()) {
      println(call)
    } else {
      println("$call {")
      node.children.forEach { step(verb, it, depth + 1) }
      println("${indent.repeat(depth)}}")
    }
  }

  private fun meta(name: String, value: String) = "@Meta(${literal(name)}, ${literal(value)})"

  // A Kotlin string literal holding exactly the given text.
  private fun literal(text: CharSequence): String = buildString {
    append('"')
    text.forEach { c ->
      when (c) {
        '\\' -> append("\\\\")
        '"' -> append("\\\"")
        '$' -> append("\\$")
        '\n' -> append("\\n")
        '\r' -> append("\\r")
        '\t' -> append("\\t")
        else -> if (c.isISOControl()) append("\\u%04x".format(c.code)) else append(c)
      }
    }
    append('"')
  }
}

internal fun Char.isAscii(): Boolean = code < 0x80
