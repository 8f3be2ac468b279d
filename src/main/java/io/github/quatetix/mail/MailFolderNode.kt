package io.github.quatetix.mail

data class MailFolderNode(
    val account: String,
    val name: String,
    val title: String,
    val folder: MailFolder?,
    val children: List<MailFolderNode>,
) {
    /**
     * Joins account and name with NUL; visibleMailFolders checks this key against the expanded
     * set.
     */
    val identity = "$account\u0000$name"
    val standard get() = folder?.role in STANDARD_FOLDER_ROLES
}
