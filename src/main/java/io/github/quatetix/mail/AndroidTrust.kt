package io.github.quatetix.mail

import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * The certificate authorities the device trusts, handed to the native library as the UTF-8 text
 * of their PEM blocks, one after another. Each read builds a new array, since callers zero it.
 */
object AndroidTrust {
    val roots: ByteArray
        get() {
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore selects the platform's default trusted certificates.
            factory.init(null as KeyStore?)
            val issuers = factory.trustManagers.filterIsInstance<X509TrustManager>()
                .flatMap { it.acceptedIssuers.asList() }
            return buildString {
                issuers.forEach { certificate ->
                    append("-----BEGIN CERTIFICATE-----\n")
                    append(Base64.getMimeEncoder(64, byteArrayOf('\n'.code.toByte())).encodeToString(certificate.encoded))
                    append("\n")
                    append("-----END CERTIFICATE-----\n")
                }
            }.toByteArray(Charsets.UTF_8)
        }
}
