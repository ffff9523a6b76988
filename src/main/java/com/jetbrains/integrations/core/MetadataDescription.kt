/*
 * Reads case data, such as preconditions and expected results, from a metadata provider, and
 * labels metadata names and tells which are case fields.
 */
package com.jetbrains.integrations.core

import com.jetbrains.tests.specification.MetadataProvider

interface MetadataDescription {
    fun getTmsCaseIs(metadataProvider: MetadataProvider): String?

    fun getCaseFieldLabel(metadataName: String): String

    fun isCaseField(metadataName: String): Boolean

    fun getPreconditions(metadataProvider: MetadataProvider): String?
    fun getExpectedResult(metadataProvider: MetadataProvider): String?
}
