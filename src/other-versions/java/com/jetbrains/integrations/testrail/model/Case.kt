/*
 * Builds TestRail case objects and reads their custom fields by fixed keys. The constants name the
 * entries of customFields, and each extension property looks up one key and casts the value. A
 * missing entry gives null, or an empty list for the separated steps, while a value of another
 * type fails the cast.
 */
package com.jetbrains.integrations.testrail.model

import com.codepine.api.testrail.model.Case
import com.codepine.api.testrail.model.Field

internal const val KEY_CASE_CUSTOM_PRECONDS = "preconds"
internal const val KEY_CASE_CUSTOM_STEPS = "steps"
internal const val KEY_CASE_CUSTOM_STEPS_SEPARATED = "steps_separated"
internal const val KEY_CASE_CUSTOM_EXPECTED = "expected"
internal const val KEY_CASE_CUSTOM_MISSION = "mission"
internal const val KEY_CASE_CUSTOM_GOALS = "goals"

fun case(init: Case.() -> Unit): Case = Case().apply(init)

val Case.customPreconds: String? get() = customFields[KEY_CASE_CUSTOM_PRECONDS] as String?

val Case.customSteps: String? get() = customFields[KEY_CASE_CUSTOM_STEPS] as String?

val Case.customExpected: String? get() = customFields[KEY_CASE_CUSTOM_EXPECTED] as String?

val Case.customMission: String? get() = customFields[KEY_CASE_CUSTOM_MISSION] as String?

val Case.customGoals: String? get() = customFields[KEY_CASE_CUSTOM_GOALS] as String?

val Case.customStepsSeparated: List<Field.Step>
    get() = customFields[KEY_CASE_CUSTOM_STEPS_SEPARATED] as List<Field.Step>? ?: emptyList()
