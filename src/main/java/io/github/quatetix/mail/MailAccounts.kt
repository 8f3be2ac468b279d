package io.github.quatetix.mail

// Polling intervals in seconds; 0 means the account is only checked manually.
private val ACCOUNT_POLL_SECONDS = listOf(0, 60, 300, 900, 1_800, 3_600)

/**
 * Each label names the ACCOUNT_POLL_SECONDS value at the same position; keep both lists in step.
 */
private val ACCOUNT_POLL_LABELS =
    listOf("Manually", "Every minute", "Every 5 minutes", "Every 15 minutes", "Every 30 minutes", "Every hour")

// Days to keep POP messages on the server; null means they are never removed.
private val POP_RETENTION_DAYS = listOf(null, 1, 7, 14, 30, 60)

/**
 * Likewise paired by position with POP_RETENTION_DAYS.
 */
private val POP_RETENTION_LABELS =
    listOf("Never", "After 1 day", "After 7 days", "After 14 days", "After 30 days", "After 60 days")
