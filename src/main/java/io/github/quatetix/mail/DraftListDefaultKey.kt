package io.github.quatetix.mail

/**
 * Returns null for every item, whatever the item is.
 */
object DraftListDefaultKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
