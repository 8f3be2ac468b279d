package io.github.quatetix.mail

/**
 * Returns null for every item, whatever the item is.
 */
object DraftListNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
