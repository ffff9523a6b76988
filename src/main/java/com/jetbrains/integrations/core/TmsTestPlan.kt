/*
 * Marks a Tms element as a test plan and adds no members.
 */
package com.jetbrains.integrations.core

interface TmsTestPlan : TmsElement
