package io.github.quatetix.mail

/**
 * Every item gets the same null content type, so rows share one reuse pool.
 */
internal data object NullContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
