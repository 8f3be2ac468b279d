/*
 * Tap handler that passes its row to select while the model is selecting, and passes it to read
 * otherwise.
 */
package io.github.quatetix.mail

internal class SelectOrReadAction(
    private val model: MailModel,
    private val row: MailRow,
) : () -> Unit {
    override fun invoke() {
        if (model.selecting) {
            model.select(row)
        } else {
            model.read(row)
        }
    }
}
