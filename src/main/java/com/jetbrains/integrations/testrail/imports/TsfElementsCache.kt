/*
 * Declares a cache that stores suites, cases, plans and runs keyed by TestRail integer ids, with
 * each kind held separately. Its lookups are nullable, so callers must handle an id that has
 * nothing cached.
 */
package com.jetbrains.integrations.testrail.imports

import com.jetbrains.tests.specification.TestCase
import com.jetbrains.tests.specification.TestPlan
import com.jetbrains.tests.specification.TestRun
import com.jetbrains.tests.specification.TestSuite

interface TsfElementsCache {
  fun cache(testRailId: Int, suite: TestSuite)
  fun cache(testRailId: Int, testCase: TestCase)
  fun cache(testRailId: Int, plan: TestPlan)
  fun cache(testRailId: Int, run: TestRun)

  fun suite(testRailId: Int): TestSuite?
  fun case(testRailId: Int): TestCase?
  fun plan(testRailId: Int): TestPlan?
  fun run(testRailId: Int): TestRun?
  fun clear()
}
