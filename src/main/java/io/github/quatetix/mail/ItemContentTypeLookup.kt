/*
 * Turns an index into the content type of the list item at that index; an out-of-range index
 * throws.
 */
package io.github.quatetix.mail

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
