/*
 * A member reference to CaseIdExt's rawValue, which can be used as a function of a CaseIdExt.
 */
package com.jetbrains.integrations.testrail

import com.jetbrains.integrations.testrail.model.CaseIdExt

private val CaseIdRawValue = CaseIdExt::rawValue
