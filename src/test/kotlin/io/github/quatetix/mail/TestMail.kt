package io.github.quatetix.mail

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import androidx.startup.InitializationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.Security
import org.robolectric.Robolectric
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The outside world of the tests, once per JVM: GreenMail on 127.0.0.1 (IMAPS, POP3S and SMTPS on a certificate
 * that this run makes and trusts through the JVM trust store), an autoconfig server for `discover`, and the
 * device keystore stand-in. Each test takes fresh mail users.
 */
object TestMail {
    private val dir = File("target/test-mail").absoluteFile
    private var users = 0
    lateinit var servers: GreenMail
        private set
    var autoconfigRequests = 0
        private set

    init {
        dir.mkdirs()
        val keystore = File(dir, "server.p12")
        if (!keystore.exists()) {
            keytool("-genkeypair", "-alias", "mail", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost", "-keystore", "$keystore")
            keytool("-exportcert", "-alias", "mail", "-keystore", "$keystore", "-file", "$dir/server.cer")
            keytool("-importcert", "-noprompt", "-alias", "mail", "-file", "$dir/server.cer",
                "-keystore", "$dir/trust.p12")
        }
        System.setProperty("greenmail.tls.keystore.file", "$keystore")
        System.setProperty("greenmail.tls.keystore.password", "changeit")
        System.setProperty("greenmail.tls.key.password", "changeit")
        System.setProperty("javax.net.ssl.trustStore", "$dir/trust.p12")
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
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
        System.setProperty(
            "aurora.autoconfig.url",
            "http://127.0.0.1:${http.address.port}/mail/config-v1.1.xml?emailaddress={email}",
        )
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
    }

    /**
     * Does what the phone does before the app's first activity: runs the manifest's androidx.startup provider
     * (WorkManager's initializer), which Robolectric does not start by itself. Call it from each test's init.
     */
    fun startDevice() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "io.github.quatetix.mail.androidx-startup")
    }

    val imapPort get() = servers.imaps.port
    val pop3Port get() = servers.pop3s.port
    val smtpPort get() = servers.smtps.port

    /** A new mailbox on the servers; its login is the address. */
    fun user(password: String = "secret"): String {
        val email = "user${++users}.${System.nanoTime()}@example.test"
        servers.setUser(email, email, password)
        return email
    }

    private fun autoconfig() = """
        <clientConfig version="1.1"><emailProvider id="example.test"><domain>example.test</domain>
        <incomingServer type="imap"><hostname>127.0.0.1</hostname><port>$imapPort</port><socketType>SSL</socketType><username>%EMAILADDRESS%</username></incomingServer>
        <incomingServer type="pop3"><hostname>127.0.0.1</hostname><port>$pop3Port</port><socketType>SSL</socketType><username>%EMAILADDRESS%</username></incomingServer>
        <outgoingServer type="smtp"><hostname>127.0.0.1</hostname><port>$smtpPort</port><socketType>SSL</socketType><username>%EMAILADDRESS%</username></outgoingServer>
        </emailProvider></clientConfig>
    """.trimIndent()

    private fun keytool(vararg args: String) {
        val command = listOf("${System.getProperty("java.home")}/bin/keytool", *args, "-storetype", "PKCS12",
            "-storepass", "changeit")
        check(ProcessBuilder(command).inheritIO().start().waitFor() == 0) { "keytool failed: $command" }
    }
}
