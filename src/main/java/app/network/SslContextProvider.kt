package app.network

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import `in`.fenvatia.fusionhotspot.R
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * TLS for both sides of the app: the portal/dashboard servers present the self-signed
 * wifi.portal.example certificate shipped in res/raw/portal_keystore.p12, and router clients
 * accept the router's own self-signed certificate.
 */
object SslContextProvider {
    private const val TAG = "HP-SslContext"
    private const val KEYSTORE_PASSWORD = "fusionhotspot"

    /** Server-side context for the HTTPS portal and dashboard; null when the keystore cannot be loaded. */
    fun createSslContext(context: Context): SSLContext? {
        return try {
            val keyStore = KeyStore.getInstance("PKCS12")
            context.resources.openRawResource(R.raw.portal_keystore).use { keyStore.load(it, KEYSTORE_PASSWORD.toCharArray()) }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray())
            SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        } catch (e: Exception) {
            Log.e(TAG, "Cannot load portal keystore: ${e.message}")
            null
        }
    }

    /** RouterOS answers www-ssl with a self-signed certificate for its own address, so any certificate and host name is accepted. */
    @SuppressLint("CustomX509TrustManager", "TrustAllX509TrustManager")
    fun configureSsl(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val sslContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), null) }
        return builder.sslSocketFactory(sslContext.socketFactory, trustAll).hostnameVerifier { _, _ -> true }
    }
}
