/*
 * Builds one account's folder tree from flat folders by splitting each name on its delimiter and
 * registering every prefix as a part with its parent. The parts are then grouped by parent and
 * built recursively from the roots. Siblings sort by standard role, then title, then name.
 * visibleMailFolders flattens the tree depth-first and descends only into expanded nodes.
 */
package io.github.quatetix.mail

private data class Part(
    val name: String,
    val title: String,
    val folder: MailFolder?,
    val parent: String?,
)

internal fun mailFolderTree(
    folders: List<MailFolder>,
    account: String,
): List<MailFolderNode> {
    val byName = folders.filter { it.account == account }.associateBy { it.name }
    val parts = linkedMapOf<String, Part>()
    byName.values.forEach { folder ->
        val delimiter = folder.delimiter
        val segments = delimiter?.let { folder.name.split(it) } ?: listOf(folder.name)
        var parent: String? = null
        segments.indices.forEach { index ->
            val name = delimiter?.let { segments.take(index + 1).joinToString(it) }
                ?: folder.name
            val current = byName[name]
            // A standard-role folder always becomes a root: with "INBOX/Sub" and INBOX as inbox,
            // INBOX gets no parent and Sub's parent is INBOX.
            if (current?.role in STANDARD_FOLDER_ROLES) parent = null
            // The first registration wins, so a prefix shared by several folders keeps its first
            // parent and title.
            parts.putIfAbsent(
                name,
                Part(name, current?.title ?: segments[index].ifBlank { name }, current, parent),
            )
            parent = name
        }
    }
    val byParent = parts.values.groupBy(Part::parent)
    val order = compareBy<Part>(
        {
            STANDARD_FOLDER_ROLES.indexOf(it.folder?.role).takeIf { rank -> rank >= 0 }
                ?: STANDARD_FOLDER_ROLES.size
        },
        { it.title.lowercase() },
        Part::name,
    )
    fun node(part: Part): MailFolderNode? {
        val children = byParent[part.name].orEmpty().sortedWith(order).mapNotNull(::node)
        val current = part.folder
        // A node is kept only if it is selectable or has kept children, so unselectable branches
        // with nothing selectable below them disappear.
        return if (current?.selectable == true || children.isNotEmpty()) {
            MailFolderNode(account, part.name, part.title, part.folder, children)
        } else {
            null
        }
    }
    return byParent[null].orEmpty().sortedWith(order).mapNotNull(::node)
}

internal fun visibleMailFolders(
    roots: List<MailFolderNode>,
    expanded: Set<String>,
): List<MailFolderTreeRow> = buildList {
    fun visit(node: MailFolderNode, depth: Int) {
        add(MailFolderTreeRow(node, depth))
        if (node.identity in expanded) node.children.forEach { visit(it, depth + 1) }
    }
    roots.forEach { visit(it, 0) }
}
