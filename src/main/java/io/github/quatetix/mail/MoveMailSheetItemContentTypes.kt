/*
 * Turns a per-item content-type function into a lookup by position in a fixed list of items.
 */
package io.github.quatetix.mail

class MoveMailSheetItemContentTypes(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
