/*
 * Marks a Tms element as a test run and adds no members.
 */
package com.jetbrains.integrations.core

interface TmsTestRun : TmsElement
