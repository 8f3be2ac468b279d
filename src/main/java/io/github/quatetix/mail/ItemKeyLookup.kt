/*
 * Turns an index into the key of the list item at that index by applying key; an out-of-range
 * index throws.
 */
package io.github.quatetix.mail

internal class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
