// Stand-in for the host IDE's API (test specification model): only what the integration uses.
package com.jetbrains.tests.specification

/** A test plan: a title and a description. */
open class TestPlan(
    val title: String,
    val description: String,
) : IdentifiableTestSpecificationElement(title, "testPlan")
