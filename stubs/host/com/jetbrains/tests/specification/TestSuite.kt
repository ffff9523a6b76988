// Stand-in for the host IDE's API (test specification model): only what the integration uses.
package com.jetbrains.tests.specification

/** A suite: a title, a description, child suites and test cases, kept in the order added. */
open class TestSuite(
    val title: String,
    val description: String = "",
) : IdentifiableTestSpecificationElement(title, "testSuite") {

    private val childSuites = ArrayList<TestSuite>()
    private val cases = ArrayList<TestCase>()

    /** The child suites given to [include]. */
    val suites: List<TestSuite>
        get() = childSuites.toList()

    /** The cases created with [test]. */
    val testCases: List<TestCase>
        get() = cases.toList()

    fun include(suite: TestSuite) {
        childSuites += suite
    }

    internal fun addTestCase(testCase: TestCase) {
        cases += testCase
    }
}

/** Creates a case named [name], runs [block] on it, adds it to this suite and returns it. */
fun TestSuite.test(name: String, block: TestCase.() -> Unit = {}): TestCase =
    TestCase(name).also {
        it.block()
        addTestCase(it)
    }
