/*
 * Content type function that ignores its argument and always returns null.
 */
package io.github.quatetix.mail

internal object OutboxListItemsNullContentType : (Any) -> Any? {
    operator override fun invoke(it: Any): Any? = null
}
