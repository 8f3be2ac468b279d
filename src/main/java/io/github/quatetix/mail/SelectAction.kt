/*
 * Binds a model and a row into a no-argument callback that passes the row to select.
 */
package io.github.quatetix.mail

internal class SelectAction(
    private val model: MailModel,
    private val row: MailRow,
) : () -> Unit {
    override fun invoke() {
        model.select(row)
    }
}
