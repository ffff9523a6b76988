/*
 * Imports one suite limited to the cases of a matched selection pair, reusing the client, project
 * and lifetime of the outer ImportProjectSuitesLambda.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Suite
import com.jetbrains.integrations.core.ProgressListener
import com.jetbrains.integrations.testrail.model.CaseIds
import kotlin.Pair
import kotlin.Unit

internal class ImportSelectedSuiteLambda(private val outer: ImportProjectSuitesLambda, private val suite: Suite) : (ProgressListener, Pair<Int, CaseIds.SelectedCases>) -> Unit {
    override fun invoke(suiteIdProgressListener: ProgressListener, pair: Pair<Int, CaseIds.SelectedCases>) {
        // The pair's first value, the suite id, is not read here.
        val caseIds = pair.second
        outer.project += outer.client.importSuite(suite, caseIds, suiteIdProgressListener, outer.importLifetime)
    }
}
