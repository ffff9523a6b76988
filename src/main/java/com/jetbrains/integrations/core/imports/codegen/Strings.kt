package com.jetbrains.integrations.core.imports.codegen

/**
 * This string with `\r\n` and lone `\r` line breaks turned into `\n`; null stays null.
 */
val String?.withNormalNewlines: String?
    get() = this?.replace("\r\n", "\n")?.replace('\r', '\n')

/**
 * The function form of [withNormalNewlines]. The JVM name differs because the property getter
 * already has the JVM signature `getWithNormalNewlines(String)`.
 */
@JvmName("getWithNormalNewlinesFunction")
fun String?.getWithNormalNewlines(): String? = withNormalNewlines

/**
 * Splits an escaped package name at the dots outside backticks and removes the backticks, dropping
 * empty segments: ``com.jetbrains.tests.`My Project`.`Suite 1` `` gives
 * `[com, jetbrains, tests, My Project, Suite 1]`.
 */
fun CharSequence.split(): List<String> {
    val segments = mutableListOf<String>()
    val segment = StringBuilder()
    var quoted = false
    for (c in this) {
        when {
            c == '`' -> quoted = !quoted
            c == '.' && !quoted -> {
                if (segment.isNotEmpty()) segments += segment.toString()
                segment.clear()
            }
            else -> segment.append(c)
        }
    }
    if (segment.isNotEmpty()) segments += segment.toString()
    return segments
}

private val FORBIDDEN_IN_PATH_NAMES = Regex("""[/\\:*?"<>|\p{Cc}]""")

/**
 * Makes this string one legal file name: `/ \ : * ? " < > |` and control characters become `_`.
 * Non-ASCII characters are kept.
 */
fun String.toPathName(): String = replace(FORBIDDEN_IN_PATH_NAMES, "_")
