/*
 * Supplies the fixed text "Cancelled." as a lazily built log message.
 */
package com.jetbrains.integrations.testrail

internal object CancelledMessage : () -> CharSequence? {
    override fun invoke(): CharSequence? =
            "Cancelled."
}
