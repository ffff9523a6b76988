/*
 * Marks a Tms element as a test result and adds no members.
 */
package com.jetbrains.integrations.core

interface TmsTestResult : TmsElement
