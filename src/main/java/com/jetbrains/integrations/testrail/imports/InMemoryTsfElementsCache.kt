/*
 * Holds four separate in-memory maps from TestRail integer ids to suites, cases, plans and runs,
 * one map per element kind. Caching an id again replaces the earlier entry, and a lookup of an id
 * that was never cached returns null. clear empties all four maps together.
 */
package com.jetbrains.integrations.testrail.imports

import com.jetbrains.tests.specification.TestCase
import com.jetbrains.tests.specification.TestPlan
import com.jetbrains.tests.specification.TestRun
import com.jetbrains.tests.specification.TestSuite

internal class InMemoryTsfElementsCache : TsfElementsCache {

	/**
	 * Because each kind has its own map, a suite and a case with the same TestRail id don't
	 * overwrite each other.
	 */
	private val suites: MutableMap<Int, TestSuite> = mutableMapOf()
	private val cases: MutableMap<Int, TestCase> = mutableMapOf()
	private val plans: MutableMap<Int, TestPlan> = mutableMapOf()
	private val runs: MutableMap<Int, TestRun> = mutableMapOf()

	override fun cache(testRailId: Int, suite: TestSuite) {
		suites[testRailId] = suite
	}

	override fun cache(testRailId: Int, testCase: TestCase) {
		cases[testRailId] = testCase
	}

	override fun cache(testRailId: Int, plan: TestPlan) {
		plans[testRailId] = plan
	}

	override fun cache(testRailId: Int, run: TestRun) {
		runs[testRailId] = run
	}

	override fun suite(testRailId: Int): TestSuite? = suites[testRailId]
	override fun case(testRailId: Int): TestCase? = cases[testRailId]
	override fun plan(testRailId: Int): TestPlan? = plans[testRailId]
	override fun run(testRailId: Int): TestRun? = runs[testRailId]

	/**
	 * After this, every lookup returns null until elements are cached again.
	 */
	override fun clear() {
		suites.clear()
		cases.clear()
		plans.clear()
		runs.clear()
	}
}
