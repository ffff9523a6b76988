/*
 * Marks a Tms element as a test suite and adds no members.
 */
package com.jetbrains.integrations.core

interface TmsTestSuite : TmsElement
