/*
 * Maps a list position to the key of that item.
 */
package io.github.quatetix.mail

class DraftListKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
