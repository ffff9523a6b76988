/*
 * Maps a test to a CaseIdExt that pairs its case id with its own id.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Test
import com.jetbrains.integrations.testrail.model.CaseIdExt

internal object CaseIdsLambda : (Test) -> CaseIdExt {
    override fun invoke(test: Test): CaseIdExt = CaseIdExt(test.caseId, test.id)
}
