/*
 * Reports whether an integration was canceled and which elements it synced.
 */
package com.jetbrains.integrations.core

interface TmsIntegrationResult {
    val isCanceled: Boolean
    val syncedTmsElements: List<TmsElement>
}
