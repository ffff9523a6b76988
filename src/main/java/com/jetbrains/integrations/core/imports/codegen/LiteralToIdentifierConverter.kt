package com.jetbrains.integrations.core.imports.codegen

/**
 * Turns a free-form name (a TestRail project, suite or section name) into one identifier that is
 * legal in generated source, used for package segments and class and file names.
 */
interface LiteralToIdentifierConverter {
    fun toIdentifier(literal: CharSequence): String

    companion object {
        /**
         * The converter for Kotlin: a plain name that is not a hard keyword stays as it is
         * (`Login`); any other name is put in backticks (`` `My section` ``, `` `class` ``).
         * No result contains `.`, so results can be joined into package names.
         */
        fun kotlinSpecific(): LiteralToIdentifierConverter = KotlinLiteralToIdentifierConverter
    }
}

private object KotlinLiteralToIdentifierConverter : LiteralToIdentifierConverter {
    private val WHITESPACE = Regex("""(?U)\s+""")

    private val PLAIN_IDENTIFIER = Regex("""[\p{L}_][\p{L}\p{Nd}_]*""")

    /** What the JVM forbids in names, the backtick itself, and control characters. */
    private val FORBIDDEN_IN_BACKTICKS = Regex("""[.;\[\]/<>:\\`\p{Cc}]""")

    private val HARD_KEYWORDS = setOf(
        "as", "break", "class", "continue", "do", "else", "false", "for", "fun", "if", "in",
        "interface", "is", "null", "object", "package", "return", "super", "this", "throw", "true",
        "try", "typealias", "typeof", "val", "var", "when", "while",
    )

    override fun toIdentifier(literal: CharSequence): String {
        val name = literal.trim().replace(WHITESPACE, " ")
        // Names made only of underscores are reserved in Kotlin unless they are backticked.
        val plain = PLAIN_IDENTIFIER.matches(name) && name !in HARD_KEYWORDS && name.any { it != '_' }
        return if (plain) name else "`${name.ifEmpty { "_" }.replace(FORBIDDEN_IN_BACKTICKS, "_")}`"
    }
}
