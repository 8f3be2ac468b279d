/*
 * Turns a list index into an item key by passing that draft to the supplied function.
 */
package io.github.quatetix.mail

import org.json.JSONObject

internal class OutboxListItemsKeyFn(
    private val key: (Any) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    operator override fun invoke(index: Int): Any = key(items[index])
}
