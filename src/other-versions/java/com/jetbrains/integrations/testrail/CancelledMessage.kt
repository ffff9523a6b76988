/*
 * Supplies a fixed cancellation message that is the same on every call.
 */
package com.jetbrains.integrations.testrail

object CancelledMessage : () -> String {
    override fun invoke() = "Cancelled."
}
