/*
 * Builds a request listing the result fields from the given client.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.TestRail

/**
 * @see ResultFields
 */
object TestRailResultFieldLister : (TestRail) -> TestRail.ResultFields.List {

    override fun invoke(client: TestRail) = client.resultFields().list()
}
