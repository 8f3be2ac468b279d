/*
 * Adapts a two-argument key function into an index-only lookup over items.
 */
package io.github.quatetix.mail

class MailboxItemKey(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
