/*
 * Maps a list index to its draft's content type through the supplied function.
 */
package io.github.quatetix.mail

import org.json.JSONObject

internal class OutboxListItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    operator override fun invoke(index: Int): Any? = contentType(items[index])
}
