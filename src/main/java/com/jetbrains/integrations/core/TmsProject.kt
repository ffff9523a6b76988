/*
 * Marks a Tms element as a project and adds no members.
 */
package com.jetbrains.integrations.core

interface TmsProject : TmsElement
