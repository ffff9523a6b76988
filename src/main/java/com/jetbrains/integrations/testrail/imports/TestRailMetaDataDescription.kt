/*
 * Describes TestRail metadata attached to specification elements. It resolves a numeric TestRail
 * id according to the element's kind and labels case fields from the supplied CaseField
 * definitions. It also lists the id keys to hide, excludes reserved names from the case fields,
 * and reads preconditions and expected results from fixed metadata keys.
 */
package com.jetbrains.integrations.testrail.imports

import com.codepine.api.testrail.model.CaseField
import com.jetbrains.integrations.core.MetadataDescription
import com.jetbrains.integrations.testrail.imports.codegen.TestSuiteGenerator
import com.jetbrains.tests.specification.MetadataProvider
import com.jetbrains.tests.specification.TestCase
import com.jetbrains.tests.specification.TestExecutionResult
import com.jetbrains.tests.specification.TestPlan
import com.jetbrains.tests.specification.TestRun
import com.jetbrains.tests.specification.TestSuite
import com.jetbrains.tests.specification.getValueFrom

class TestRailMetaDataDescription(caseFields: Map<Int, CaseField>) : MetadataDescription {
    /**
     * Keyed by field name. When two fields share a name, associateBy keeps the last one.
     */
    private val fieldsByName: Map<String, CaseField> = caseFields.values.associateBy { it.name }

    companion object {
        private const val META_PRECONDITIONS = "preconds"
        private const val META_EXPECTED = "expected"
        private const val META_TMS_CONNECTION_ID = "TMS_CONNECTION_ID"
        private const val META_STEPS = "steps"
        private const val META_STEPS_SEPARATED = "steps_separated"

        /**
         * These names are not case fields. The element type is Any? so the case id key name can
         * sit beside the string constants.
         */
        private val caseFieldNamesBlackList = listOf<Any?>(
            TestSuiteGenerator.META_TESTRAIL_CASE_ID.name,
            META_PRECONDITIONS, META_EXPECTED,
            META_TMS_CONNECTION_ID, META_STEPS, META_STEPS_SEPARATED
        )
    }

    /**
     * For a TestSuite, the section id wins over the suite id. Test runs and test plans both use
     * the run id. For any other provider, the case, test, entry, section, suite and run ids are
     * tried in that order, giving null if none is set.
     */
    fun getNumericTmsId(metadataProvider: MetadataProvider): Int? =
        when (metadataProvider) {
            is TestCase -> TestSuiteGenerator.META_TESTRAIL_CASE_ID.getValueFrom(metadataProvider)
            is TestSuite -> TestSuiteGenerator.META_TESTRAIL_SECTION_ID.getValueFrom(metadataProvider) ?: TestSuiteGenerator.META_TESTRAIL_SUITE_ID.getValueFrom(
                metadataProvider
            )
            is TestRun, is TestPlan -> TestSuiteGenerator.META_TESTRAIL_RUN_ID.getValueFrom(metadataProvider)
            is TestExecutionResult -> TestSuiteGenerator.META_TESTRAIL_TEST_ID.getValueFrom(metadataProvider)
            else -> TestSuiteGenerator.META_TESTRAIL_CASE_ID.getValueFrom(metadataProvider) ?: TestSuiteGenerator.META_TESTRAIL_TEST_ID.getValueFrom(metadataProvider)
            ?: TestSuiteGenerator.META_TESTRAIL_ENTRY_ID.getValueFrom(metadataProvider) ?: TestSuiteGenerator.META_TESTRAIL_SECTION_ID.getValueFrom(metadataProvider)
            ?: TestSuiteGenerator.META_TESTRAIL_SUITE_ID.getValueFrom(metadataProvider) ?: TestSuiteGenerator.META_TESTRAIL_RUN_ID.getValueFrom(metadataProvider)
        }

    /**
     * Gives the resolved id as a decimal string, or null when no id resolves.
     */
    override fun getTmsCaseIs(metadataProvider: MetadataProvider): String? = getNumericTmsId(metadataProvider)?.toString()
    /**
     * Rebuilt on every read. It includes the project id, which getNumericTmsId never consults.
     */
    val tmsHiddenMetadataKeys: Set<String>
        get() = setOf<String>(
            TestSuiteGenerator.META_TESTRAIL_PROJECT_ID.name,
            TestSuiteGenerator.META_TESTRAIL_SECTION_ID.name,
            TestSuiteGenerator.META_TESTRAIL_SUITE_ID.name,
            TestSuiteGenerator.META_TESTRAIL_RUN_ID.name,
            TestSuiteGenerator.META_TESTRAIL_CASE_ID.name,
            TestSuiteGenerator.META_TESTRAIL_TEST_ID.name,
            TestSuiteGenerator.META_TESTRAIL_ENTRY_ID.name
        )

    /**
     * Example: with no field named "custom_area", the label is "custom area".
     */
    override fun getCaseFieldLabel(metadataName: String) =
        fieldsByName[metadataName]?.label ?: metadataName.replace("_", " ")

    /**
     * Only the black list is checked, so hidden id keys other than the case id still count as case
     * fields.
     */
    override fun isCaseField(metadataName: String): Boolean = metadataName !in caseFieldNamesBlackList

    /**
     * A missing key gives null.
     */
    override fun getPreconditions(metadataProvider: MetadataProvider) = metadataProvider.metadata[META_PRECONDITIONS]

    override fun getExpectedResult(metadataProvider: MetadataProvider) = metadataProvider.metadata[META_EXPECTED]

}
