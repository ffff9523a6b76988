/*
 * Builds TestRail cases from a receiver lambda and exposes their custom fields as typed extension
 * properties. Each getter reads one of the keys below from the case's custom field map and casts
 * the value. A missing key gives null, or an empty list for the separated steps.
 */
package com.jetbrains.integrations.testrail.model

import com.codepine.api.testrail.model.Case
import com.codepine.api.testrail.model.Field

const val KEY_CASE_CUSTOM_PRECONDS = "preconds"
const val KEY_CASE_CUSTOM_STEPS = "steps"
const val KEY_CASE_CUSTOM_STEPS_SEPARATED = "steps_separated"
const val KEY_CASE_CUSTOM_EXPECTED = "expected"
const val KEY_CASE_CUSTOM_MISSION = "mission"
const val KEY_CASE_CUSTOM_GOALS = "goals"

/**
 * Creates an empty Case, applies init to it as receiver, and returns that same instance.
 */
fun case(init: Case.() -> Unit) = Case().also(init)

//region Custom fields' getters
val Case.customPreconds: String?
    get() = customFields[KEY_CASE_CUSTOM_PRECONDS] as String?

val Case.customSteps: String?
    get() = customFields[KEY_CASE_CUSTOM_STEPS] as String?

val Case.customExpected: String?
    get() = customFields[KEY_CASE_CUSTOM_EXPECTED] as String?

val Case.customMission: String?
    get() = customFields[KEY_CASE_CUSTOM_MISSION] as String?

val Case.customGoals: String?
    get() = customFields[KEY_CASE_CUSTOM_GOALS] as String?

@Suppress("UNCHECKED_CAST")
val Case.customStepsSeparated: List<Field.Step>
    get() = customFields[KEY_CASE_CUSTOM_STEPS_SEPARATED] as List<Field.Step>? ?: emptyList()
//endregion
