/*
 * On API levels below 22, swaps an OkHttp client's socket factory for one whose SSL sockets enable
 * TLS 1.1 and 1.2, trusting the platform's default CAs. On 22 and above the builder is left
 * untouched.
 */
package com.valrebex.player.ott.tls

import android.os.Build
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Android 4.1–5.0 support TLS 1.2 but leave it off; this turns it on for an OkHttp client there.
 */
object EnableTls12 {

    /**
     * Must run on the builder before build(). The trust manager given to OkHttp is the same one
     * the TLS context was initialised with.
     */
    fun onPreApi22(builder: OkHttpClient.Builder) {
        if (Build.VERSION.SDK_INT >= 22) return
        // A null KeyStore loads the system's default trusted CAs. first() throws if no
        // X509TrustManager is returned.
        val trustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers.filterIsInstance<X509TrustManager>().first()
        // Null key managers mean no client certificate is offered.
        val context = SSLContext.getInstance("TLSv1.2").apply { init(null, arrayOf(trustManager), null) }
        builder.sslSocketFactory(Tls12SocketFactory(context.socketFactory), trustManager)
    }

    /**
     * Every createSocket overload passes its socket through tls12.
     */
    private class Tls12SocketFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {
        override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites
        override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean) = tls12(delegate.createSocket(s, host, port, autoClose))
        override fun createSocket(host: String, port: Int) = tls12(delegate.createSocket(host, port))
        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int) = tls12(delegate.createSocket(host, port, localHost, localPort))
        override fun createSocket(host: InetAddress, port: Int) = tls12(delegate.createSocket(host, port))
        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int) = tls12(delegate.createSocket(address, port, localAddress, localPort))

        /**
         * Non-SSL sockets pass through unchanged. The array replaces the enabled protocols rather
         * than adding to them.
         */
        private fun tls12(socket: Socket): Socket = socket.also { (it as? SSLSocket)?.enabledProtocols = arrayOf("TLSv1.1", "TLSv1.2") }
    }
}
