/*
 * Maps a list position to the content type of that item.
 */
package io.github.quatetix.mail

class DraftListContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
