package com.jetbrains.integrations.core.imports.codegen.markdown

/**
 * Makes a node of each line when a block has two or more non-blank lines that all start with the
 * same word, ignoring case and leading whitespace (`Click A\nClick B`); other blocks go to [next].
 */
class SameLeadingWordSplitter(private val next: MarkdownSplitter? = null) : MarkdownSplitter {
    override fun split(markdown: CharSequence): List<MarkdownSyntaxNode> {
        val lines = markdown.lines().filter { it.isNotBlank() }.map { it.trim() }
        val words = lines.map { line -> line.takeWhile { it.isLetterOrDigit() }.lowercase() }
        return if (lines.size >= 2 && words[0].isNotEmpty() && words.all { it == words[0] }) {
            lines.map { MarkdownSyntaxNode(it) }
        } else {
            next.splitOrKeep(markdown)
        }
    }
}
