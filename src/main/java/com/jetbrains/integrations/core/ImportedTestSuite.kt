/*
 * Adds element and project IDs to a test suite and uses its title as the element name.
 */
package com.jetbrains.integrations.core

import com.jetbrains.tests.specification.TestSuite

class ImportedTestSuite(
    override val elementID: Int,
    override val projectId: Int,
    title: String,
    description: String = "",
) : TestSuite(title, description), TmsTestSuite {
    override val name: String = title
}
