/*
 * Adds element and project IDs to a test plan and uses its title as the element name.
 */
package com.jetbrains.integrations.core

import com.jetbrains.tests.specification.TestPlan

class ImportedTestPlan(
    override val elementID: Int,
    override val projectId: Int,
    title: String,
    description: String = "",
) : TestPlan(title, description), TmsTestPlan {
    override val name: String = title
}
