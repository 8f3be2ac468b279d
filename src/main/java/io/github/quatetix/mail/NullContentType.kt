/*
 * A function object that ignores its item and always returns null as the content type.
 */
package io.github.quatetix.mail

internal data object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
