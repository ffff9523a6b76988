/*
 * Supplies an empty string wherever a message lambda returning String is expected.
 */
package com.jetbrains.integrations.testrail.imports

private object EmptyMessage : () -> String {
    override fun invoke(): String = ""
}
