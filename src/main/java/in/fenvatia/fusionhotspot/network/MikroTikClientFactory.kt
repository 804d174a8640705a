package `in`.fenvatia.fusionhotspot.network

import android.content.Context
import android.util.Log
import app.network.NetworkUtils
import app.network.SslContextProvider
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.ConnectionPool
import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Factory for creating configured Retrofit instance for the MikroTik REST API.
 *
 * Features:
 * - Dynamic gateway URL resolution per request (via NetworkUtils)
 * - Basic Auth from MikroTik credentials stored in the settings database
 * - HTTPS by default; plain HTTP only for a gateway given as http://, never as a fallback
 * - OkHttp connection pooling with keep-alive connections
 */
object MikroTikClientFactory {

    private const val TAG = "HP-MikroTikBond"

    // Active, confirmed scheme ("http" or "https") discovered for this router
    @Volatile
    var confirmedScheme: String? = null

    // Active, confirmed port discovered for this router
    @Volatile
    var confirmedPort: Int? = null

    fun createOkHttpClient(context: Context, db: AppDatabase): OkHttpClient {
        val builder = OkHttpClient.Builder()
            // Connection pool that keeps idle connections alive for reuse
            .connectionPool(ConnectionPool(15, 30, TimeUnit.SECONDS))
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val originalRequest = chain.request()
                    
                    // Dynamically resolve network gateway or default fallback
                    val rawGateway = runBlocking(Dispatchers.IO) {
                        NetworkUtils.resolveEffectiveGateway(context, db)
                    }
                    
                    // Credentials from settings
                    val savedUser = runBlocking(Dispatchers.IO) {
                        db.settingsDao().getSettingValue("mikrotik_username")?.takeIf { it.isNotBlank() }
                    } ?: "HotelPulse"
                    
                    val savedPass = runBlocking(Dispatchers.IO) {
                        db.settingsDao().getSettingValue("mikrotik_password")?.takeIf { it.isNotBlank() }
                    } ?: ""

                    val isHttpExplicit = rawGateway.startsWith("http://", ignoreCase = true)
                    val isHttpsExplicit = rawGateway.startsWith("https://", ignoreCase = true)
                    
                    // Determine protocol for the initial network attempt
                    val protocol = when {
                        isHttpExplicit -> "http"
                        isHttpsExplicit -> "https"
                        confirmedScheme != null -> confirmedScheme!!
                        else -> "https" // HTTPS by default
                    }

                    // Clean IP/Host from possible scheme prefixes and ports
                    val cleanGateway = rawGateway
                        .replaceFirst(Regex("^https?://", RegexOption.IGNORE_CASE), "")
                        .split("/")[0]
                        
                    val hostOnly = cleanGateway.split(":")[0].trim()
                    
                    val ip = hostOnly.ifBlank { "192.168.88.1" }
                    
                    // Parse port if explicitly defined in URL
                    val explicitPort = if (cleanGateway.contains(":")) {
                        cleanGateway.split(":")[1].toIntOrNull()
                    } else null

                    // Choose initial port based on protocol or cached discovered port
                    val initialPort = explicitPort ?: confirmedPort?.takeIf { protocol == confirmedScheme } ?: when (protocol) {
                        "https" -> 443
                        else -> 80
                    }

                    // Helper function to construct request for specific protocol/port
                    fun buildRequest(scheme: String, port: Int): Request {
                        val url = originalRequest.url.newBuilder()
                            .scheme(scheme)
                            .host(ip)
                            .port(port)
                            .build()
                        
                        val builder = originalRequest.newBuilder()
                            .url(url)
                            .header("Accept", "application/json")
                            .header("Connection", "keep-alive")
                            
                        if (savedUser.isNotBlank() || savedPass.isNotBlank()) {
                            builder.header("Authorization", Credentials.basic(savedUser, savedPass))
                        }
                        
                        return builder.build()
                    }

                    // Initial Attempt
                    var response: Response? = null
                    var exceptionOccurred: Exception? = null

                    try {
                        response = chain.proceed(buildRequest(protocol, initialPort))
                    } catch (e: Exception) {
                        exceptionOccurred = e
                        response = null
                    }

                    // Log authentication failure if any
                    if (response?.code == 401) {
                        Log.w(TAG, "MikroTik authentication failed (401 Unauthorized) for user '$savedUser'. Ensure password is saved in Hardware Vault.")
                    }

                    // Upon definitive success, update confirmed scheme and port
                    if (response?.isSuccessful == true) {
                        confirmedScheme = protocol
                        confirmedPort = initialPort
                    }

                    // Return the definitive response or throw exception
                    return response ?: throw exceptionOccurred ?: IOException("Cannot reach MikroTik RouterOS at $ip:$initialPort")
                }
            })

        // SSL setup for the router connection
        SslContextProvider.configureSsl(builder)

        return builder.build()
    }

    fun createRetrofit(context: Context, db: AppDatabase): Retrofit {
        val client = createOkHttpClient(context, db)
        return Retrofit.Builder()
            .baseUrl("https://127.0.0.1/") // Placeholder; actual is dynamic host and port
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun createApi(context: Context, db: AppDatabase): MikroTikApi {
        return createRetrofit(context, db).create(MikroTikApi::class.java)
    }
}
