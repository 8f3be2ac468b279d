/*
 * Prepares, once per JVM, what the tests need outside the app, and gives the helpers they call in
 * this order: startDevice from each test's init, then user and deliver to fill mailboxes, account
 * to connect the app, and settle to wait on asynchronous state. The object's init makes a
 * certificate with keytool on the first run only, points GreenMail's TLS and the JVM trust store
 * at it, and starts the three SSL servers on free ports. It also serves an autoconfig document
 * naming those ports. The ports are read from the running servers on each use, so the URLs and the
 * autoconfig body always match what GreenMail bound.
 */
package io.github.quatetix.mail

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.time.Duration
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.internet.MimeMessage
import java.security.Security
import java.util.Date
import java.util.Properties
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The outside world of the tests, once per JVM: GreenMail on 127.0.0.1 (IMAPS, POP3S and SMTPS on a certificate
 * that this run makes and trusts through the JVM trust store), an autoconfig server for `discover`, and the
 * device keystore stand-in. Each test takes fresh mail users.
 */
object TestMail {
    /**
     * A path under the working directory, so the certificate files outlive the run and are reused
     * by later ones.
     */
    private val dir = File("target/test-mail").absoluteFile
    private var users = 0
    lateinit var servers: GreenMail
        private set
    /**
     * Counts requests to the autoconfig server, so a test can see whether discovery reached it.
     */
    var autoconfigRequests = 0
        private set

    init {
        dir.mkdirs()
        val keystore = File(dir, "server.p12")
        // Both stores are made only when the server keystore is missing; otherwise the earlier
        // run's files are used as they are.
        if (!keystore.exists()) {
            keytool("-genkeypair", "-alias", "mail", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost", "-keystore", "$keystore")
            // Only the exported certificate goes into the trust store, never the private key.
            keytool("-exportcert", "-alias", "mail", "-keystore", "$keystore", "-file", "$dir/server.cer")
            keytool("-importcert", "-noprompt", "-alias", "mail", "-file", "$dir/server.cer",
                "-keystore", "$dir/trust.p12")
        }
        // These properties must be set before GreenMail starts and before the first TLS
        // connection, because the JVM's default SSL context reads the javax.net.ssl properties
        // once, when it is first created.
        System.setProperty("greenmail.tls.keystore.file", "$keystore")
        System.setProperty("greenmail.tls.keystore.password", "changeit")
        System.setProperty("greenmail.tls.key.password", "changeit")
        System.setProperty("javax.net.ssl.trustStore", "$dir/trust.p12")
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // Port 0 lets each server bind a free port, which imapPort, pop3Port and smtpPort later
        // read back.
        servers = GreenMail(ServerSetup.dynamicPort(arrayOf(
            ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS),
            ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3S),
            ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS),
        )))
        servers.start()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/mail/config-v1.1.xml") { exchange ->
            autoconfigRequests++
            val body = autoconfig().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
        // The {email} placeholder stays in the URL, for the code that reads this property to fill
        // in.
        System.setProperty(
            "aurora.autoconfig.url",
            "http://127.0.0.1:${http.address.port}/mail/config-v1.1.xml?emailaddress={email}",
        )
        // The provider is registered only when none of that name exists, so it is not added twice
        // within a JVM.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
    }

    /**
     * Does what the phone does before the app's first activity: runs the manifest's androidx.startup provider
     * (WorkManager's initializer), which Robolectric does not start by itself. Call it from each test's init.
     */
    fun startDevice() {
        // Must run before the provider below, so that WorkManager is built again for this test's
        // Application.
        freshProcess()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "io.github.quatetix.mail.androidx-startup")
        // Each test starts with the network online.
        online(true)
    }

    /** Gives the device's default network Internet access, or takes it away, as the phone reports it. */
    fun online(internet: Boolean) {
        val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)
        // A new capability set on each call: going offline leaves only the Wi-Fi transport, with
        // none of the Internet capabilities.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // A phone's Wi-Fi: what WorkManager's network constraints look for too.
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        if (internet) listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
            NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING, NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
        ).forEach { shadowOf(capabilities).addCapability(it) }
        // Setting the capabilities changes only what is queried later. Registered callbacks, such
        // as the network tracker behind WorkManager's constraints, learn of the change only
        // through the loop below.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        shadowOf(manager).networkCallbacks.forEach {
            it.onCapabilitiesChanged(manager.activeNetwork!!, capabilities)
        }
    }

    val imapPort get() = servers.imaps.port
    val pop3Port get() = servers.pop3s.port
    val smtpPort get() = servers.smtps.port

    /** A new mailbox on the servers; its login is the address. */
    fun user(password: String = "secret"): String {
        // The counter and nanoTime together give each call a distinct address, for example
        // user3.<nanos>@example.test.
        val email = "user${++users}.${System.nanoTime()}@example.test"
        // The address serves as both the login and the mailbox name.
        servers.setUser(email, email, password)
        return email
    }

    /** A message delivered straight into [to]'s Inbox on the servers. */
    fun deliver(to: String, subject: String, text: String, from: String = "sender@example.test"): MimeMessage {
        // A session with empty properties is enough, because the message is never sent over SMTP;
        // it goes straight into the server's store.
        val message = MimeMessage(Session.getInstance(Properties()))
        message.setFrom(from)
        message.setRecipients(Message.RecipientType.TO, to)
        message.subject = subject
        message.setText(text)
        message.sentDate = Date()
        // saveChanges writes the derived headers, Message-ID among them, before delivery.
        message.saveChanges()
        // [to] must be an address made by user().
        servers.userManager.getUser(to).deliver(message)
        return message
    }

    /**
     * Adds an account to the running app through the model's own connect, as the account form does (probe, store,
     * enable, first check), and waits until that check is over.
     */
    fun account(app: AndroidComposeTestRule<*, MainActivity>, email: String, protocol: String = "imap"): MailAccount {
        val model = app.activity.model
        // Only "pop3" picks the POP3 server; any other protocol value gets the IMAP URL.
        val incoming = if (protocol == "pop3") "pop3s://127.0.0.1:$pop3Port" else "imaps://127.0.0.1:$imapPort"
        var done = false
        app.runOnUiThread {
            model.connect(
                "Test $protocol", email, "Tester", incoming, email, "smtps://127.0.0.1:$smtpPort", email,
                "secret", "secret", protocol, 300, null,
            ) { done = true }
        }
        settle(app) {
            // Checking inside the condition makes a connect error fail at once instead of running
            // out the 120-second timeout.
            check(model.error == null) { "connect failed: ${model.error}" }
            // Waits until the callback has run, nothing is pending, the sync is idle and the
            // snapshot lists the address.
            done && !model.operationsPending && !model.sync.state.value.active &&
                model.snapshot?.accounts?.any { it.email == email } == true
        }
        return model.snapshot!!.accounts.first { it.email == email }
    }

    /**
     * Waits until [condition] holds, letting the device's clock run meanwhile: under Robolectric the main looper's
     * time stands still unless a test moves it, and the app's timed work (delays, polls) waits on it.
     */
    fun settle(app: AndroidComposeTestRule<*, *>, timeoutMillis: Long = 120_000, condition: () -> Boolean) {
        // The timeout is measured in wall-clock time, separate from the looper's fake clock.
        val end = System.currentTimeMillis() + timeoutMillis
        // The condition is tested first, so a condition that already holds returns without moving
        // the clock.
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
            // The real sleep gives the server and worker threads time to progress.
            Thread.sleep(20)
            // Each round moves the looper clock 100 ms and runs the tasks that fall due. A
            // 5-second delay in the app is reached after 50 rounds, about one second of real
            // sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            app.waitForIdle()
        }
    }

    /**
     * SSL socket types match the implicit-TLS servers; %EMAILADDRESS% is left for the client to
     * replace.
     */
    private fun autoconfig() = """
        <clientConfig version="1.1"><emailProvider id="example.test"><domain>example.test</domain>
        <incomingServer type="imap"><hostname>127.0.0.1</hostname><port>$imapPort</port><socketType>SSL</socketType><username>%EMAILADDRESS%</username></incomingServer>
        <incomingServer type="pop3"><hostname>127.0.0.1</hostname><port>$pop3Port</port><socketType>SSL</socketType><username>%EMAILADDRESS%</username></incomingServer>
        <outgoingServer type="smtp"><hostname>127.0.0.1</hostname><port>$smtpPort</port><socketType>SSL</socketType><username>%EMAILADDRESS%</username></outgoingServer>
        </emailProvider></clientConfig>
    """.trimIndent()

    private fun keytool(vararg args: String) {
        // Uses the keytool of the JDK running the tests, adding the store type and store password
        // to every call.
        val command = listOf("${System.getProperty("java.home")}/bin/keytool", *args, "-storetype", "PKCS12",
            "-storepass", "changeit")
        // A nonzero exit throws inside the object's init. The JVM then reports
        // ExceptionInInitializerError, and later uses of TestMail in that JVM fail as well.
        check(ProcessBuilder(command).inheritIO().start().waitFor() == 0) { "keytool failed: $command" }
    }

    /**
     * Forgets the process-wide instances an earlier test left behind (MailSync, WorkManager and the startup
     * initializer keep their first Application), so this test's app builds its own. Call before [startDevice].
     */
    fun freshProcess() {
        // Sets each named private static field to null by reflection. A name that does not match
        // the library's field makes getDeclaredField throw NoSuchFieldException.
        listOf(MailSync::class.java to "instance", androidx.startup.AppInitializer::class.java to "sInstance",
            androidx.work.impl.WorkManagerImpl::class.java to "sDelegatedInstance",
            androidx.work.impl.WorkManagerImpl::class.java to "sDefaultInstance",
        ).forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
    }
}
