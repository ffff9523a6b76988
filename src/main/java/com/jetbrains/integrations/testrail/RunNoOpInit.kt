/*
 * Run initialiser that leaves the run unchanged, for callers needing no setup.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Run

internal object RunNoOpInit : (Run) -> Unit {
    override fun invoke(run: Run) {
        // Empty
    }
}
