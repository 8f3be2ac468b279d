/*
 * Turns a per-item key function into a lookup by position in the given list of items.
 */
package io.github.quatetix.mail

class MoveMailSheetItemKeys(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
