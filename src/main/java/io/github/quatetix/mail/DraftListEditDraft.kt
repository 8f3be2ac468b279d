/*
 * No-argument callback that passes its stored draft to the model's editDraft.
 */
package io.github.quatetix.mail

import org.json.JSONObject

internal class DraftListEditDraft(
    private val model: MailModel,
    private val draft: JSONObject
) : () -> Unit {
    override fun invoke() {
        model.editDraft(draft)
    }
}
