/*
 * Builds a test run that is both a specification TestRun and a TMS run descriptor, so one object
 * holds the title, cases and progress together with the TestRail element and project ids.
 */
package com.jetbrains.integrations.testrail.imports.codegen

import com.jetbrains.integrations.core.imports.TmsTestRunDescriptor
import com.jetbrains.tests.specification.TestCase
import com.jetbrains.tests.specification.TestCaseContainer
import com.jetbrains.tests.specification.TestRun
import com.jetbrains.tests.specification.TestRunProgressSummary
import com.jetbrains.tests.specification.asContainer

internal class ImportedTestRun(
  override val elementID: Int,
  override val projectId: Int,
  title: String,
  description: String = "",
  testCases: TestCaseContainer = emptyList<TestCase>().asContainer(),
  progressSummary: TestRunProgressSummary = TestRunProgressSummary.zero
) : TestRun(title, description, testCases, progressSummary), TmsTestRunDescriptor {
  /**
   * The descriptor name mirrors the title given to TestRun.
   */
  override val name: String = title
}
