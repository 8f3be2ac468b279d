/*
 * Lazy-list content-type lookup that indexes items, then always returns null.
 */
package io.github.quatetix.mail

class MailboxItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
