/*
 * Imports one suite of a project and adds each imported result to the project wrapper with +=. The
 * client, the project and the lifetime are shared with ImportSelectedSuiteLambda, which reads them
 * back through this object.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Suite
import com.jetbrains.integrations.core.ProgressListener
import com.jetbrains.integrations.core.forEachWithProgress
import com.jetbrains.integrations.testrail.model.CaseIds
import com.jetbrains.integrations.testrail.model.SuiteIds
import com.jetbrains.integrations.testrail.model.TestRailProjectWrapper
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.Unit

internal class ImportProjectSuitesLambda(val client: TestRailClient, private val suiteIds: SuiteIds,
                           val project: TestRailProjectWrapper, val importLifetime: Lifetime)
                 : (ProgressListener, Suite) -> Unit {
    override fun invoke(suiteProgressListener: ProgressListener, suite: Suite) {
        // With every suite selected, the suite is imported once with all its cases.
        when (suiteIds) {
            is SuiteIds.AllSuites ->
                project += client.importSuite(suite, CaseIds.AllCases, suiteProgressListener, importLifetime)
            is SuiteIds.SelectedSuites -> suiteIds.suiteIdsWithCaseIds
                    .asSequence()
                    .filter(SuiteIdMatchPredicate(suite))
                    .toList()
                    .forEachWithProgress(suiteProgressListener, importLifetime, ImportSelectedSuiteLambda(this, suite))
        }
    }
}
