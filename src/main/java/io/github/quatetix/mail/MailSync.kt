/*
 * Runs mail operations through a repository that takes JSON commands, and reports their progress
 * as a MailActivity state flow. Server requests go through call. It refuses to start when offline,
 * unless the request is a local POP flag, move or trash change. It also refuses when another call
 * holds the mutex. Otherwise it registers an operation id, polls its status, runs the worker and,
 * once the worker has started, sends "finish" for that id. connect, synchronize and deliverOutbox
 * build commands, pass credential envelopes to call and turn the results into status text and
 * preferences, while waitForChanges follows the same begin, worker and finish order without the
 * mutex.
 */
package io.github.quatetix.mail

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor parameters are hooks with defaults. The default online check asks
 * ConnectivityManager whether the active network reports internet capability, and scheduleDelivery
 * defaults to MailScheduling.sendSoon.
 */
class MailSync(
    private val application: Application,
    internal val repository: MailRepository = MailRepository(application),
    internal val trust: () -> ByteArray = mailSyncTrustRoots(AndroidTrust),
    val online: () -> Boolean = {
        val manager = application.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetwork
        network != null &&
            manager.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    },
    private val scheduleDelivery: () -> Unit = { MailScheduling.sendSoon(application) },
    internal val networkOverride: ((JSONObject, ByteArray?, ByteArray?) -> JSONObject)? = null,
) {
    companion object {
        @Volatile private var instance: MailSync? = null

        /**
         * Double-checked locking: once set, the volatile read skips the lock, and the second check
         * inside synchronized stops two threads that race here from each building an instance.
         */
        fun get(application: Application): MailSync =
            instance ?: synchronized(this) { instance ?: MailSync(application).also { instance = it } }
    }

    // SupervisorJob keeps a failing poll or cancel job from cancelling the scope and the other
    // jobs launched in it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // call only ever uses tryLock on this, so a second concurrent call fails at once instead of
    // queueing.
    internal val mutex = Mutex()
    val preferences = application.getSharedPreferences("mail-sync", Context.MODE_PRIVATE)
    // The starting cacheLimited value is read from preferences, so the flag written by synchronize
    // and allowanceChanged survives a process restart.
    internal val mutable = MutableStateFlow(
        MailActivity(cacheLimited = preferences.getBoolean("cache-limited", false)),
    )
    val state = mutable.asStateFlow()

    fun publish(activity: MailActivity) {
        mutable.value = activity
    }

    private val notifications by lazy { MailNotifications(application, repository, preferences) }

    // Failures are not rethrown. They only set "notification-error", so callers such as
    // synchronize's finally block carry on normally.
    suspend fun notificationState(emit: Boolean = false) {
        withContext(Dispatchers.IO) {
            runCatching { notifications.update(emit) }.onFailure {
                preferences.edit().putBoolean("notification-error", true).apply()
            }
        }
    }

    // Each service, either "smtp" or an account protocol, gets its own store under
    // credentials/<service> in the repository directory.
    fun credentials(service: String) =
        Credentials(File(repository.directory, "credentials/$service"), service)

    suspend fun call(payload: JSONObject, label: String, secretEnvelope: ByteArray? = null): JSONObject {
        // The envelope is boxed, so runWorker and finishCall share one holder for it, and the
        // holder may contain null.
        val secrets = Ref.ObjectRef<ByteArray?>().apply { element = secretEnvelope }
        // Flag, move and trash requests on POP accounts only touch local storage.
        val localPop = if (payload.optString("op") in listOf("flags", "move", "trash")) {
            withContext(Dispatchers.IO) {
                this@MailSync.localPop(payload)
            }
        } else {
            false
        }
        // For example, a "trash" request on a local POP account proceeds offline, but a "sync"
        // request offline fails here.
        if (!online() && !localPop) {
            throw MailFailure("offline", "Connect to the internet to check or open server mail. Cached mail remains available.")
        }
        if (!mutex.tryLock()) {
            throw MailFailure("storage_busy", "Another Mail operation is running. You can cancel it below.")
        }
        val operation = UUID.randomUUID().toString()
        val poll = Ref.ObjectRef<Job?>()
        // poll and entered are declared outside the try so that the outer finally can pass them to
        // finishCall even when the call fails early.
        val entered = Ref.BooleanRef()
        try {
            return coroutineScope {
                // NonCancellable makes the registration finish even if the caller is cancelled at
                // that moment.
                withContext(NonCancellable + Dispatchers.IO) {
                    beginCall(operation, entered)
                }
                mutable.value = mutable.value.copy(active = true, text = label, operation = operation, failure = null)
                // This job is launched in the class scope rather than in coroutineScope, so
                // coroutineScope does not wait for it. The outer finally cancels and joins it
                // before finishCall runs.
                poll.element = scope.launch { pollStatus(operation, label) }
                val work = async(Dispatchers.IO) {
                    runWorker(secrets, payload, operation)
                }
                val result = try {
                    work.await()
                } catch (failure: CancellationException) {
                    // The repository is asked to abort, and the network call is awaited before
                    // "finish" is sent.
                    withContext(NonCancellable + Dispatchers.IO) { cancelAndJoin(operation, work) }
                    throw failure
                } finally {
                    // Runs on success, failure and cancellation. cancel has no effect if the
                    // worker has already completed.
                    withContext(NonCancellable + Dispatchers.IO) {
                        work.cancel()
                        repository.execute(command("finish", "operation" to operation))
                    }
                }
                result
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // A failure clears active and operation, so cancel() then has nothing to target, and
            // the failure message replaces the status text.
            mutable.value = mutable.value.copy(
                active = false,
                text = failure.message ?: "Mail operation failed",
                operation = null,
                failure = failure.message,
            )
            throw failure
        } finally {
            withContext(NonCancellable + Dispatchers.IO) {
                poll.element?.cancelAndJoin()
                finishCall(poll, secrets, entered, operation)
            }
        }
    }

    // This neither takes the mutex nor updates state, so it can run alongside call.
    suspend fun waitForChanges(account: MailAccount, seconds: Int = 300): Boolean = coroutineScope {
        if (!online()) throw MailFailure("offline", "Waiting for connection")
        val operation = UUID.randomUUID().toString()
        // The worker is boxed so that the cancel handler sees null if cancellation arrives before
        // async has created it.
        val work = Ref.ObjectRef<Deferred<Boolean>?>()
        try {
            withContext(NonCancellable + Dispatchers.IO) {
                beginIdle(operation, account)
            }
            val worker = async(Dispatchers.IO) {
                waitForChangesBlock(this@MailSync, account, operation, seconds)
            }
            work.element = worker
            worker.await()
        } catch (failure: CancellationException) {
            withContext(NonCancellable + Dispatchers.IO) { cancelWaitForChanges(this@MailSync, operation, work) }
            throw failure
        } finally {
            withContext(NonCancellable + Dispatchers.IO) {
                work.element?.cancel()
                repository.execute(command("finish", "operation" to operation))
            }
        }
    }

    internal fun secretHandoff(): ByteArray {
        val accounts = repository.execute(command("accounts")).getJSONArray("accounts").objects()
            .map(::MailAccount)
        val envelopes = JSONArray()
        for (account in accounts) {
            // Each account offers its receiving protocol when it is enabled, and "smtp" when it
            // can send. For example, an enabled IMAP account with canSend false contributes only
            // an IMAP entry.
            listOf(
                account.protocol to account.enabled,
                "smtp" to account.canSend,
            ).filter { it.second }.forEach { (service, _) ->
                val bytes = runCatching {
                    // A lookup that throws or returns null skips that service instead of failing
                    // the whole handoff.
                    credentials(service).lookup(account.credential)
                }.getOrNull() ?: return@forEach
                try {
                    envelopes.put(secret(account.credential, service, bytes))
                } finally {
                    // The looked-up bytes are zeroed even when building the envelope entry throws.
                    bytes.fill(0)
                }
            }
        }
        return envelopes.toString().toByteArray(Charsets.UTF_8)
    }

    internal fun secret(identity: String, service: String, bytes: ByteArray) =
        JSONObject()
            .put("credential", identity)
            .put("service", service)
            .put(
                "bytes",
                JSONArray().also { array ->
                    bytes.forEach { array.put(it.toInt().and(0xff)) }
                },
            )

    suspend fun connect(
        name: String,
        email: String,
        sender: String,
        imap: String,
        imapUser: String,
        smtp: String,
        smtpUser: String,
        incomingPassword: ByteArray,
        outgoingPassword: ByteArray,
        protocol: String = "imap",
        intervalSeconds: Int = 300,
        deleteAfterDays: Int? = null,
    ): String {
        // A UUID with its dashes removed gives a 32-character hex identifier, which is used only
        // for the probe.
        val credential = UUID.randomUUID().toString().replace("-", "")
        val envelope = JSONArray()
            .put(secret(credential, protocol, incomingPassword))
            .put(secret(credential, "smtp", outgoingPassword))
            .toString()
            .toByteArray(Charsets.UTF_8)
        // The probe checks both servers with the passwords before anything is stored in the
        // repository or in the credential files.
        try {
            call(
                command(
                    "probe", "imap" to imap, "imap_user" to imapUser,
                    "smtp" to smtp, "smtp_user" to smtpUser,
                    "credential" to credential, "protocol" to protocol,
                ),
                "Checking ${protocol.uppercase()} and SMTP",
                envelope,
            )
            return withContext(Dispatchers.IO) {
                val account = repository.execute(
                    command(
                        "prepare_account",
                        "name" to name, "email" to email, "sender_name" to sender,
                        "imap" to imap, "imap_user" to imapUser,
                        "smtp" to smtp, "smtp_user" to smtpUser,
                        "protocol" to protocol,
                        "interval_seconds" to intervalSeconds,
                        "pop3_delete_after_days" to deleteAfterDays,
                    ),
                )
                // The passwords are stored under the credential that the repository returns, not
                // under the id generated above.
                account.getString("credential").let { stored ->
                    credentials(protocol).store(stored, incomingPassword)
                    credentials("smtp").store(stored, outgoingPassword)
                }
                repository.execute(
                    command("enable_account", "account" to account.getString("id"), "enabled" to true),
                )
                account.getString("id")
            }
        } finally {
            // Both the envelope and the caller's password arrays are zeroed whether or not the
            // call succeeds, so callers must not reuse those arrays afterwards.
            envelope.fill(0)
            incomingPassword.fill(0)
            outgoingPassword.fill(0)
        }
    }

    suspend fun discover(email: String, protocol: String): JSONObject = call(
        command("discover", "email" to email, "protocol" to protocol),
        "Finding secure server settings",
        "[]".toByteArray(Charsets.UTF_8),
    )

    suspend fun synchronize(
        view: MailView? = null,
        background: Boolean = false,
        inboxOnly: Boolean = false,
    ): JSONObject {
        // Seeding errors are swallowed so that they cannot block the sync.
        withContext(Dispatchers.IO) { runCatching { notifications.seedIfNeeded() } }
        try {
            val result = call(
                command(
                    "sync",
                    "account" to view?.account,
                    "folder" to view?.folder,
                    "background" to background,
                    "inbox_only" to inboxOnly,
                ),
                "Checking mail",
            )
            // The time of the last success and the cache flag are saved only when at least one
            // account was checked.
            if (result.optInt("accounts") > 0) {
                preferences.edit()
                    .putLong("last-success", System.currentTimeMillis())
                    .putBoolean("cache-limited", result.optBoolean("cache_limited"))
                    .apply()
            }
            // A new MailActivity replaces the old one, so every field not given here takes its
            // default value.
            mutable.value = MailActivity(
                cacheLimited = result.optBoolean("cache_limited"),
                text = when {
                    result.optInt("accounts") == 0 -> if (background) "No automatic checks due" else "Add a mail account"
                    else -> buildString {
                        // For example, 12 downloaded with cache_limited set shows "12 downloaded ·
                        // Cache limit reached". The cache limit takes priority over a pending
                        // backfill.
                        append(result.optInt("downloaded")).append(" downloaded")
                        when {
                            result.optBoolean("cache_limited") -> append(" · Cache limit reached")
                            result.optBoolean("backfill") -> append(" · Older mail still pending")
                        }
                    }
                },
            )
            return result
        } finally {
            // NonCancellable lets notifications refresh even when the sync failed or was
            // cancelled.
            withContext(NonCancellable) { notificationState(emit = true) }
        }
    }

    fun allowanceChanged() {
        preferences.edit().putBoolean("cache-limited", false).apply()
        // The current text is kept while an operation is running, so that operation's label is not
        // overwritten.
        mutable.value = mutable.value.copy(
            failure = null,
            cacheLimited = false,
            text = if (mutable.value.active) mutable.value.text else "Offline allowance updated",
        )
    }

    // Not a suspending function, so it can be called from anywhere. It does nothing when no
    // operation id is published, and errors from the repository are ignored.
    fun cancel() {
        state.value.operation?.let { operation ->
            scope.launch {
                runCatching { repository.execute(command("cancel", "operation" to operation)) }
            }
        }
    }

    fun deliveryQueued() {
        scheduleDelivery()
        mutable.value = mutable.value.copy(
            text = if (online()) {
                "Queued in Outbox"
            } else {
                "Waiting for connection · Outbox"
            },
        )
    }

    // Returns true when queued mail may still need sending later, and false only when nothing was
    // queued at the start or nothing remains queued at the end.
    suspend fun deliverOutbox(): Boolean {
        val queued = withContext(Dispatchers.IO) {
            repository.execute(command("outbox")).getJSONArray("messages").objects()
                .any { it.optString("state") == "queued" }
        }
        if (!queued) return false
        // Being offline or having an operation already active leaves the queue for later and
        // reports that mail remains.
        if (!online()) return true
        if (state.value.active) return true
        var sent = 0
        var failed = false
        var next = call(command("deliver_outbox"), "Sending Outbox")
        var attempts = 0
        while (true) {
            // Each round reports at most one message under "update". When that key is missing,
            // delivery is treated as done.
            val item = next.optJSONObject("update") ?: break
            when (item.getString("state")) {
                "sent" -> sent += 1
                "failed", "sent_unfiled", "unknown" -> failed = true
            }
            attempts += 1
            // Stops after 20 updates even if more mail is queued. The remaining check below then
            // reports the leftover.
            if (attempts >= 20) break
            if (state.value.active) return true
            next = call(command("deliver_outbox"), "Sending Outbox")
        }
        val remaining = withContext(Dispatchers.IO) {
            repository.execute(command("outbox")).getJSONArray("messages").objects()
                .any { it.optString("state") == "queued" }
        }
        // The status text follows a priority order: failure, then remaining, then sent count, then
        // Ready. For example, 3 sent and 1 failed shows "Check Outbox · delivery needs review".
        mutable.value = mutable.value.copy(
            text = when {
                failed -> "Check Outbox · delivery needs review"
                remaining -> "Waiting to retry · Outbox"
                sent > 0 -> "$sent sent"
                else -> "Ready"
            },
        )
        return remaining
    }
}
