/*
 * Binds a model and an outbox draft into a no-argument callback that passes the draft to
 * retryOutbox.
 */
package io.github.quatetix.mail

import org.json.JSONObject

internal class RetryOutboxAction(
    private val model: MailModel,
    private val draft: JSONObject,
) : () -> Unit {
    override fun invoke() {
        model.retryOutbox(draft)
    }
}
