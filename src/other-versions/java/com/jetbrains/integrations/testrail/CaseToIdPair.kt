/*
 * Maps a case to a pair of its id and the case, so cases can be indexed by id.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Case

private object CaseToIdPair : Function1<Case, Pair<Int, Case>> {
    override fun invoke(c: Case) = c.id to c
}
