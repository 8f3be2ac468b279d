/*
 * Forwards each query string it receives to the model's search method.
 */
package io.github.quatetix.mail

@JvmInline
internal value class SearchAction(private val model: MailModel) : (String) -> Unit {
    override fun invoke(query: String) {
        model.search(query)
    }
}
