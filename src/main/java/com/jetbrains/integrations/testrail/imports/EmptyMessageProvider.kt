/*
 * Always returns an empty string, never null, despite the nullable return type.
 */
package com.jetbrains.integrations.testrail.imports

internal object EmptyMessageProvider : Function0<CharSequence?> {
    override fun invoke(): CharSequence? = ""
}
