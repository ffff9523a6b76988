/*
 * Imports one suite limited to one selected set of cases and adds the result to the owning
 * SuiteImporter's project. SuiteImporter runs it once for each pair that matches.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Suite
import com.jetbrains.integrations.core.ProgressListener
import com.jetbrains.integrations.testrail.model.CaseIds

internal class SelectedCaseImporter(private val owner: SuiteImporter,
                                    private val suite: Suite) : Function2<ProgressListener, Pair<Int, CaseIds.SelectedCases>, Unit> {

    override fun invoke(suiteIdProgressListener: ProgressListener, pair: Pair<Int, CaseIds.SelectedCases>) {
        // Only pair.second is read, because pair.first was already matched to this suite. The
        // client, the project and the lifetime all come from the owner, so every pair adds to the
        // same project.
        owner.project += owner.client.importSuite(suite, pair.second, suiteIdProgressListener, owner.importLifetime)
    }
}
