package com.jetbrains.integrations.core.imports.codegen.markdown

/**
 * Splits at blank lines into blocks and passes each block on to [next]; the results are joined in
 * order.
 */
class ParagraphSplitter(private val next: MarkdownSplitter? = null) : MarkdownSplitter {
    override fun split(markdown: CharSequence): List<MarkdownSyntaxNode> {
        val blocks = mutableListOf(mutableListOf<String>())
        for (line in markdown.lines()) {
            if (line.isNotBlank()) blocks.last() += line
            else if (blocks.last().isNotEmpty()) blocks += mutableListOf<String>()
        }
        return blocks.flatMap { next.splitOrKeep(it.joinToString("\n")) }
    }
}
