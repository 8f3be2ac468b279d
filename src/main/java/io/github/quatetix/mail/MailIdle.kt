/*
 * Keeps one coroutine listener per eligible IMAP account and publishes each account's status
 * through state. Callers invoke update whenever accounts or connectivity change: it retires
 * listeners whose account vanished or whose network, credential or incoming settings changed, then
 * launches missing ones. A cancelled job is kept in retiring so its replacement joins it first,
 * keeping two loops for one id from overlapping. stop retires everything and suspends until all
 * jobs finish.
 */
package io.github.quatetix.mail

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * One long-lived listener per enabled IMAP account (at most 16).  `wait` suspends until the account
 * reports a change, after which `changed` is invoked.  Failures are retried with an exponential
 * backoff while the listener is still current.
 */
class MailIdle(
    private val scope: CoroutineScope,
    private val wait: suspend (MailAccount) -> Boolean,
    private val changed: (MailAccount) -> Unit,
    private val retryBaseMillis: Long = 5_000L,
) {
    /**
     * Account id to status text; only the current listener adds entries, and retirement removes
     * them.
     */
    private val mutable = MutableStateFlow<Map<String, String>>(emptyMap())
    val state: StateFlow<Map<String, String>> = mutable.asStateFlow()
    private val listeners = LinkedHashMap<String, Listener>()
    /**
     * Cancelled jobs per account id that may still be running, pruned once completed.
     */
    private val retiring = mutableMapOf<String, MutableSet<Job>>()

    private class Listener(val configuration: String) {
        var job: Job? = null
    }

    private fun retire(id: String) {
        listeners.remove(id)?.also { retired ->
            retired.job?.also { job ->
                job.cancel()
                // Remember the cancelled job so a replacement listener waits until it has completed.
                retiring.getOrPut(id) { linkedSetOf() }.add(job)
            }
        }
        mutable.value -= id
    }

    fun update(
        accounts: List<MailAccount>,
        enabled: Boolean,
        online: Boolean,
        network: Long = 0L,
        disabledAccounts: Set<String> = emptySet(),
    ) {
        // Nothing when disabled or offline; otherwise enabled IMAP accounts with a positive
        // interval, not in disabledAccounts, capped at the first 16 in list order.
        val active = if (enabled && online) accounts.filter {
            it.protocol == "imap" && it.intervalSeconds > 0 && it.enabled && it.id !in disabledAccounts
        }.take(16) else emptyList()
        val desired = active.associateBy { it.id }
        listeners.keys.toList().filter {
            val account = desired[it]
            // A changed fingerprint forces a restart, e.g. network 3 becoming 4 turns "3:…" into
            // "4:…" for an otherwise identical account.
            account == null || configurationOf(network, account) != listeners[it]?.configuration
        }.forEach { retire(it) }
        // Prune completed retirement jobs.
        retiring.forEach { (_, jobs) -> jobs.removeAll { it.isCompleted } }
        retiring.entries.removeAll { it.value.isEmpty() }
        active.filter { it.id !in listeners.keys }.forEach { account ->
            val listener = Listener(configurationOf(network, account))
            // Snapshot taken before launch, so the new coroutine joins exactly the jobs retired
            // before it.
            val previousJobs = retiring[account.id]?.toList().orEmpty()
            listeners[account.id] = listener
            listener.job = scope.launch {
                // If this account was just retired, wait until the old listener has finished
                // before the replacement starts.
                previousJobs.forEach { it.join() }
                retiring[account.id]?.removeAll { it.isCompleted }
                var retries = 0
                // Ends on cancellation or once update or stop has replaced or removed this
                // listener.
                while (isActive && isCurrent(account, listener)) {
                    try {
                        setStatus(account, listener, "Waiting for Inbox changes")
                        val changedSignal = wait(account)
                        // A successful wait resets the backoff.
                        retries = 0
                        if (changedSignal && isActive && isCurrent(account, listener)) {
                            changed(account)
                            // short pause before listening again
                            delay(1_000)
                        }
                    } catch (error: CancellationException) {
                        // Rethrown so cancellation ends the loop instead of being retried as a
                        // failure.
                        throw error
                    } catch (error: Exception) {
                        retries = (retries + 1).coerceAtMost(6)
                        // With base 5000, retries 1 to 6 give 5s, 10s, 20s, 40s, 80s, then 160s
                        // capped to 120s.
                        val delayMillis = (retryBaseMillis * (1L shl (retries - 1))).coerceAtMost(120_000L)
                        setStatus(account, listener, "Reconnecting · scheduled checks continue")
                        delay(delayMillis)
                    }
                }
            }
        }
    }

    suspend fun stop() {
        listeners.keys.toList().forEach { retire(it) }
        val jobs = retiring.values.flatMap { it.toList() }.distinct()
        jobs.forEach { it.cancel() }
        // Wait until every cancelled listener has finished.
        jobs.forEach { it.join() }
        // Every tracked job has completed here, so nothing is left to wait for.
        retiring.clear()
        mutable.value = emptyMap()
    }

    private fun isCurrent(account: MailAccount, listener: Listener): Boolean =
        listeners[account.id] === listener

    private fun setStatus(account: MailAccount, listener: Listener, status: String) {
        // A superseded listener's late status is dropped so it cannot overwrite its replacement's.
        if (isCurrent(account, listener)) mutable.value += account.id to status
    }

    private fun configurationOf(network: Long, account: MailAccount) =
        "$network:${account.credential}:${account.incoming}"
}
