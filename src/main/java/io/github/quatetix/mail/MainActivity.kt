/*
 * Hosts the mail UI and routes lifecycle, network and notification events into one MailModel.
 * Network callbacks are moved to the UI thread and collapsed so the model hears only real changes.
 * While started, a loop pokes the model every minute, and notification intents with an account
 * extra open that account once the first snapshot exists.
 */
package io.github.quatetix.mail

import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    internal val model: MailModel by viewModels()
    private val connectivity by lazy {
        getSystemService(ConnectivityManager::class.java)
    }
    private var lastNetwork: Network? = null
    private var lastInternet = false
    /**
     * Registered in onStart and unregistered in onStop, so it only reports while the activity is
     * started.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            val internet = capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET
            )
            runOnUiThread { connectivityChanged(network, internet) }
        }

        override fun onLost(network: Network) = runOnUiThread {
            // Losing a network other than the last reported one is ignored, so a stale loss cannot
            // clear the current state.
            if (lastNetwork == network) connectivityChanged(null, false)
        }
    }

    private fun connectivityChanged(network: Network?, internet: Boolean) {
        // Repeated capability callbacks for the same network and internet state, e.g. a second
        // call with internet still true, return here without notifying the model.
        if (lastNetwork == network && lastInternet == internet) return
        lastNetwork = network
        lastInternet = internet
        model.networkChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { AuroraTheme { MailApp(model) } }
        MailScheduling.update(
            application,
            model.automatic,
            model.backgroundMinutes
        )
        MailScheduling.maintainOutbox(application)
        notificationRoute(intent)
        lifecycleScope.launch {
            // Runs only while started: stopping cancels the loop and starting restarts it, so the
            // first tick comes 60 s after each start.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    delay(60_000)
                    model.foreground()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        model.notificationPermissionChanged()
        model.refresh()
        model.foreground()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls see it rather than the launch intent.
        setIntent(intent)
        notificationRoute(intent)
    }

    private fun notificationRoute(routeIntent: Intent) {
        val account = routeIntent.getStringExtra(MailNotifications.ACCOUNT) ?: return
        // Consume the extra so the route is handled only once.
        routeIntent.removeExtra(MailNotifications.ACCOUNT)
        lifecycleScope.launch {
            // Wait up to 100 * 50 ms for the first snapshot.
            var attempts = 0
            while (model.snapshot == null && attempts++ < 100) {
                delay(50)
            }
            // If the snapshot never arrived or lacks the account, nothing opens, but the
            // notification below is still cancelled.
            model.snapshot?.accounts?.firstOrNull { it.id == account }?.let {
                model.open(MailView.account(it))
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager.cancel(MailNotifications.tag(account), 1)
        }
    }

    override fun onStart() {
        super.onStart()
        model.visibility(true)
        connectivity.registerDefaultNetworkCallback(networkCallback)
    }

    override fun onStop() {
        model.visibility(false)
        connectivity.unregisterNetworkCallback(networkCallback)
        super.onStop()
    }
}
