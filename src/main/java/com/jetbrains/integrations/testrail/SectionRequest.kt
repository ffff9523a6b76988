/*
 * Applied to a TestRail client, builds an unexecuted request that fetches the single section whose
 * id was fixed at construction.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.Request
import com.codepine.api.testrail.TestRail
import com.codepine.api.testrail.model.Section

internal class SectionRequest(
        private val id: Int
) : (TestRail) -> Request<Section> {
    override fun invoke(testRail: TestRail): Request<Section> {
        return testRail.sections().get(id)
    }
}
