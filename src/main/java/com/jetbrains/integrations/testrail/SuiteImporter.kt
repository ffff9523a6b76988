/*
 * Imports one suite into the shared project wrapper. With AllSuites, every case of the suite is
 * imported in a single call. With SelectedSuites, the pairs whose suite id matches are picked and
 * each one goes to SelectedCaseImporter, which reads client, project and importLifetime back from
 * this object. That is why those three stay public.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Suite
import com.jetbrains.integrations.core.ProgressListener
import com.jetbrains.integrations.core.forEachWithProgress
import com.jetbrains.integrations.testrail.model.CaseIds
import com.jetbrains.integrations.testrail.model.SuiteIds
import com.jetbrains.integrations.testrail.model.TestRailProjectWrapper
import com.jetbrains.rd.util.lifetime.Lifetime

internal class SuiteImporter(
        val client: TestRailClient,
        private val suiteIds: SuiteIds,
        val project: TestRailProjectWrapper,
        val importLifetime: Lifetime) : Function2<ProgressListener, Suite, Unit> {

    override fun invoke(suiteProgressListener: ProgressListener, suite: Suite) {
        // A suite with no matching pair imports nothing, and two pairs for the same suite cause
        // two separate imports that each add to the project.
        when (suiteIds) {
            is SuiteIds.AllSuites -> project += client.importSuite(suite, CaseIds.AllCases, suiteProgressListener, importLifetime)
            is SuiteIds.SelectedSuites -> suiteIds.suiteIdsWithCaseIds.asSequence()
                    .filter(RepeatingSuiteIdMatcher(suite))
                    .toList().forEachWithProgress(suiteProgressListener, importLifetime, SelectedCaseImporter(this, suite))
        }
    }
}
