package io.github.quatetix.mail

// Callback reporting an account's idle state change back to the model.
internal fun MailModel.onIdleChangeCallback(): (MailAccount) -> Unit = this::onIdleChange
