/*
 * Exposes CaseIdExt's rawValue property reference as a reusable function value.
 */
package com.jetbrains.integrations.testrail

import com.jetbrains.integrations.testrail.model.CaseIdExt

internal val caseIdRawValue = CaseIdExt::rawValue
