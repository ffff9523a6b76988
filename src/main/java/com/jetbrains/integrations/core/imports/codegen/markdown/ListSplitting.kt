package com.jetbrains.integrations.core.imports.codegen.markdown

internal val BULLET_MARKER = Regex("""^(\s*)[-*+]\s+""")

internal val NUMBER_MARKER = Regex("""^(\s*)\d+[.)]\s+""")

private class ListItem(val indent: Int, text: String) {
    val text = StringBuilder(text)
    val children = mutableListOf<ListItem>()

    fun toNode(): MarkdownSyntaxNode = MarkdownSyntaxNode(text.toString(), children.map { it.toNode() })
}

/**
 * The list parsing shared by [BulletedListSplitter] and [NumberedListSplitter]. A block whose first
 * item has [ownMarker] is a list; any other block goes to [next].
 *
 * - Lines before the first item are split by [next] and come before the items.
 * - Every line with a bullet or number marker is an item; the marker is removed from its text.
 * - An item indented deeper than the previous one becomes its child, to any depth.
 * - Other lines are continuation lines, appended to the current item with `\n`.
 */
internal fun splitList(markdown: CharSequence, ownMarker: Regex, next: MarkdownSplitter?): List<MarkdownSyntaxNode> {
    val lines = markdown.lines()
    val first = lines.indexOfFirst { markerOf(it) != null }
    if (first < 0 || !ownMarker.containsMatchIn(lines[first])) return next.splitOrKeep(markdown)

    val roots = mutableListOf<ListItem>()
    val open = ArrayDeque<ListItem>() // The current item and its ancestors, innermost last.
    for (line in lines.drop(first)) {
        if (line.isBlank()) continue
        val marker = markerOf(line)
        if (marker == null) {
            open.last().text.append('\n').append(line.trim())
            continue
        }
        val item = ListItem(indentOf(marker.groupValues[1]), line.substring(marker.range.last + 1))
        while (open.isNotEmpty() && open.last().indent >= item.indent) open.removeLast()
        (open.lastOrNull()?.children ?: roots) += item
        open += item
    }
    return next.splitOrKeep(lines.take(first).joinToString("\n")) + roots.map { it.toNode() }
}

private fun markerOf(line: String): MatchResult? = BULLET_MARKER.find(line) ?: NUMBER_MARKER.find(line)

/** Indent width, with a tab counted as four columns. */
private fun indentOf(whitespace: String): Int = whitespace.length + 3 * whitespace.count { it == '\t' }
