/*
 * WebView client for message content that never lets the view navigate by itself and blocks local
 * resource loads, plus remote ones unless permitted. Main-frame web or mailto links the user taps
 * go to onLink instead. Permitted is read on every request, so toggling it affects later loads.
 */
package io.github.quatetix.mail

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.State
import java.io.ByteArrayInputStream

class ProtectedMessageWebViewClient(
    private val onLink: (String) -> Unit,
    private val permitted: State<Boolean>
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        // Only about:blank may load in the view itself.
        if (uri.toString() == "about:blank") return false
        if (
            request.hasGesture() &&
            request.isForMainFrame &&
            uri.scheme in listOf("https", "http", "mailto")
        ) {
            // Posted so that onLink runs after this callback has returned.
            view.post { onLink(uri.toString()) }
        }
        // Returning true cancels every other navigation, including the links handed to onLink.
        return true
    }
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? = intercept(request.url)
    // Local schemes are always blocked; remote content loads only when permitted.
    private fun intercept(uri: Uri): WebResourceResponse? {
        if (uri.scheme in listOf("file", "content", "ftp")) {
            return WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
        }
        // Other schemes, such as data, fall through to the WebView's default loading.
        if (permitted.value || uri.scheme !in listOf("http", "https")) return null
        return WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
    }
}
