/*
 * Turns an IOException into error text: its message, else its toString.
 */
package com.jetbrains.integrations.testrail.imports

import java.io.IOException

internal class ImportPlanIoErrorMessage(
    private val ioe: IOException
) : () -> CharSequence? {
    override fun invoke(): CharSequence? = ioe.message ?: ioe.toString()
}
