package com.jetbrains.integrations.core

import com.jetbrains.tests.specification.IdentifiableMetadataReceiver

/**
 * The elements that should provide the information for user project integration regarding the project-related entities such as test cases, test suites, project tests, etc.
 */
interface TmsElement : IdentifiableMetadataReceiver {
    /**
     * elementID and projectId together locate the element; name is its display title.
     */
    val elementID: Int
    val projectId: Int
    val name: String
}
