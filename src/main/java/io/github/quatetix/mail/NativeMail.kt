/*
 * Loads the native aurora_mail_client library once, on first use of the object, and exposes two
 * string-returning native calls.
 */
package io.github.quatetix.mail

object NativeMail {
    init {
        System.loadLibrary("aurora_mail_client")
    }

    external fun execute(path: String, request: String): String
    external fun network(
        path: String,
        request: String,
        secrets: ByteArray,
        roots: ByteArray
    ): String
}
