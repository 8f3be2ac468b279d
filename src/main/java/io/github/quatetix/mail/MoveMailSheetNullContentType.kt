/*
 * A content-type function that returns null for any item it is given.
 */
package io.github.quatetix.mail

object MoveMailSheetNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
