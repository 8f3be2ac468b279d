/*
 * Binds a model and a draft into a no-argument callback that passes the draft to returnToDrafts.
 */
package io.github.quatetix.mail

import org.json.JSONObject

internal class ReturnToDraftsAction(
    private val model: MailModel,
    private val draft: JSONObject,
) : () -> Unit {
    override fun invoke() {
        model.returnToDrafts(draft)
    }
}
