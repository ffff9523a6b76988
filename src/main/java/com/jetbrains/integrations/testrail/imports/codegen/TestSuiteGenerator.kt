/*
 * Builds package names for generated test code from TestRail projects, suites, runs, plans and
 * sections, and attaches them as "package" metadata through MetadataReceiver extensions. There are
 * two families of names. Plain names join the raw names with dots and drop any empty part. Escaped
 * names pass each part through the converter and always join with a dot. For sections, both
 * families climb the parent chain, looked up in the suite's scope, until they reach the suite's
 * own package.
 */
package com.jetbrains.integrations.testrail.imports.codegen

import com.codepine.api.testrail.model.Plan
import com.codepine.api.testrail.model.Run
import com.jetbrains.integrations.core.imports.codegen.LiteralToIdentifierConverter
import com.jetbrains.integrations.core.imports.codegen.markdown.MarkdownSplitter
import com.jetbrains.integrations.testrail.imports.settings.TestRailIntegrationSettings
import com.jetbrains.integrations.testrail.model.TestRailProjectWrapper
import com.jetbrains.integrations.testrail.model.TestRailSectionWrapper
import com.jetbrains.integrations.testrail.model.TestRailSuiteWrapper
import com.jetbrains.tests.specification.MetadataIntKey
import com.jetbrains.tests.specification.MetadataReceiver

abstract class TestSuiteGenerator protected constructor(
  protected val settings: TestRailIntegrationSettings,
  protected val converter: LiteralToIdentifierConverter,
  protected val markdownSplitter: MarkdownSplitter
) {
  protected fun MetadataReceiver.url(name: String) = meta("url" to name)
  protected fun MetadataReceiver.packageName(name: String) = meta("package" to name)
  /**
   * The lambda runs at once, so the name is computed when this is called, not later.
   */
  protected fun MetadataReceiver.packageName(name: () -> String) = meta("package" to name())

  protected val TestRailProjectWrapper.packageName: String
    get() = settings.destinationPackage.let { destinationPackage ->
      val name = raw.name
      // Joining rule: with a destination of "com.acme" and a name of "Shop" the result is
      // "com.acme.Shop". If either part is empty, the other is used alone. If both are empty, the
      // result is "".
      if (destinationPackage.isNullOrEmpty()) name ?: ""
      else if (name.isNullOrEmpty()) destinationPackage
      else "$destinationPackage.$name"
    }

  private fun computePackageName(project: TestRailProjectWrapper, suite: TestRailSuiteWrapper): String {
    val projectPackage = project.packageName
    val name = suite.raw.name
    // The same empty-part rule as the project level, applied one level down to the suite name.
    return if (projectPackage.isEmpty()) name ?: ""
    else if (name.isNullOrEmpty()) projectPackage
    else "$projectPackage.$name"
  }

  protected fun MetadataReceiver.packageName(project: TestRailProjectWrapper, suite: TestRailSuiteWrapper) =
    packageName(computePackageName(project, suite))

  protected fun MetadataReceiver.packageName(project: TestRailProjectWrapper, run: Run) =
    packageName {
      val projectPackage = project.packageName
      // A run takes the suite's place beneath the project, and its name follows the same
      // empty-part rule.
      val name = run.name
      if (projectPackage.isEmpty()) name ?: ""
      else if (name.isNullOrEmpty()) projectPackage
      else "$projectPackage.$name"
    }

  protected fun MetadataReceiver.packageName(
    project: TestRailProjectWrapper,
    plan: Plan
  ) = packageName {
    val projectPackage = project.packageName
    // A plan is handled the same way as a run, using the plan name.
    val name = plan.name
    if (projectPackage.isEmpty()) name ?: ""
    else if (name.isNullOrEmpty()) projectPackage
    else "$projectPackage.$name"
  }


  /**
   * This overload returns Unit, while its siblings return whatever meta returns.
   */
  protected fun MetadataReceiver.packageName(
    project: TestRailProjectWrapper,
    suite: TestRailSuiteWrapper,
    section: TestRailSectionWrapper
  ) {
    packageName(computePackageName(project, suite, section))
  }

  // A section's package is the suite package followed by the names of its ancestor sections.
  protected fun computePackageName(
    project: TestRailProjectWrapper,
    suite: TestRailSuiteWrapper,
    section: TestRailSectionWrapper
  ): String =
    with(suite) { section.parent }?.let { parentSection ->
      val parentPackage = computePackageName(project, suite, parentSection)
      // Tracing C under B under A gives: A yields the suite package "p.s", then B yields "p.s.A",
      // then C yields "p.s.A.B". The section's own name is never appended, so a root section gets
      // exactly the suite package.
      val parentName = parentSection.raw.name
      if (parentPackage.isEmpty()) parentName ?: ""
      else if (parentName.isNullOrEmpty()) parentPackage
      else "$parentPackage.$parentName"
    } ?: computePackageName(project, suite)

  protected val TestRailProjectWrapper.packageNameEscaped: CharSequence
    get() = settings.destinationPackage.let { destinationPackage ->
      val projectName = converter.toIdentifier(raw.name ?: "")
      // The project name is converted even when the destination is empty. A non-empty destination
      // is always followed by a dot, with no check on the converted name.
      if (destinationPackage.isNullOrEmpty()) projectName
      else "$destinationPackage.$projectName"
    }

  protected fun TestRailSuiteWrapper.packageNameEscaped(project: TestRailProjectWrapper): CharSequence {
    val suiteName = converter.toIdentifier(raw.name ?: "")
    // A dot and the converted suite name are always appended, even if the suite name is null.
    return "${project.packageNameEscaped}.$suiteName"
  }

  // Each ancestor section contributes a package segment named after it with a "Section" suffix.
  protected fun TestRailSectionWrapper.packageNameEscaped(
    project: TestRailProjectWrapper,
    suite: TestRailSuiteWrapper
  ): CharSequence =
    with(suite) { this@packageNameEscaped.parent }?.run {
      val parentName = raw.name
      val suffix = "Section"
      // A name with a space gets " Section" as a separate word, while other names have it fused
      // on. For example, "Login flow" becomes "Login flow Section" and "Login" becomes
      // "LoginSection". A null name gives "Section".
      val parentSectionName = if (' ' in (parentName ?: "")) "$parentName $suffix" else "${parentName.orEmpty()}$suffix"
      val parentSectionPackage = converter.toIdentifier(parentSectionName)
      "${packageNameEscaped(project, suite)}.$parentSectionPackage"
    } ?: suite.packageNameEscaped(project)

  companion object {
    // Integer metadata keys for the TestRail ids that subclasses record on generated elements.
    internal val META_TESTRAIL_PROJECT_ID = MetadataIntKey("testrail_project_id")
    internal val META_TESTRAIL_SUITE_ID = MetadataIntKey("testrail_suite_id")
    internal val META_TESTRAIL_PLAN_ID = MetadataIntKey("testrail_plan_id")
    internal val META_TESTRAIL_RUN_ID = MetadataIntKey("testrail_run_id")
    internal val META_TESTRAIL_ENTRY_ID = MetadataIntKey("testrail_entry_id")
    internal val META_TESTRAIL_SECTION_ID = MetadataIntKey("testrail_section_id")
    internal val META_TESTRAIL_CASE_ID = MetadataIntKey("testrail_case_id")
    internal val META_TESTRAIL_TEST_ID = MetadataIntKey("testrail_test_id")
  }
}
