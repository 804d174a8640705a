package testutil

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import `in`.fenvatia.fusionhotspot.network.MikroTikApi
import java.io.Closeable
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The router stand-in (stubs/router/router.py, RouterOS REST under /rest/...) as a python3
 * subprocess on free 127.0.0.1 ports, for tests:
 *
 *     RouterStandIn(seed = mapOf(
 *         "system/routerboard" to mapOf("serial-number" to "HF0123"),            // single-record menu: fields
 *         "ip/dhcp-server/lease" to listOf(mapOf("address" to "10.5.50.20", "mac-address" to "AA:BB:CC:00:11:22")),
 *     )).use { router ->
 *         runBlocking { router.api.getDhcpLeases() }   // MikroTikApi built like MikroTikClientFactory's (Retrofit + Gson + Basic auth)
 *         router.menu("ip/hotspot/active")             // list menu, for assertions
 *         router.record("system/clock")                // single-record menu
 *         router.add("ip/hotspot/host", mapOf("mac-address" to "AA:BB:CC:00:11:22", "address" to "10.5.50.20"))
 *         router.set("interface/ether1", mapOf("rx-byte" to "1000000"))
 *     }
 *
 * A list in the seed replaces that menu's records (".id" is given out by the stand-in). To run
 * the app's own client (MikroTikClientFactory.createApi) against it, store [gateway] under the
 * setting "mikrotik_gateway" and [user]/[password] under "mikrotik_username"/"mikrotik_password".
 */
class RouterStandIn(
    seed: Map<String, Any> = emptyMap(),
    val user: String = "HotelPulse",
    val password: String = "router-pass",
    https: Boolean = true,
    httpPort: Int = 0,
    httpsPort: Int = 0
) : Closeable {
    private val process: Process
    val httpPort: Int
    val httpsPort: Int
    private val gson = Gson()
    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Authorization", Credentials.basic(user, password)).build())
        }
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    init {
        val script = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
            .map { File(it, "stubs/router/router.py") }.first { it.exists() }
        val seedFile = File.createTempFile("router-seed", ".json").apply { deleteOnExit(); writeText(gson.toJson(seed)) }
        val cmd = mutableListOf("python3", script.path, "--http-port", "$httpPort", "--https-port", "$httpsPort",
            "--user", user, "--password", password, "--seed", seedFile.path)
        if (!https) cmd += "--no-https"
        process = ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val ready = process.inputStream.bufferedReader().readLine()
        if (ready == null || !ready.startsWith("READY")) {
            process.destroy()
            error("router stand-in did not start (exit ${process.waitFor()})")
        }
        val ports = Regex("http=(-?\\d+) https=(-?\\d+)").find(ready)!!.groupValues
        this.httpPort = ports[1].toInt()
        this.httpsPort = ports[2].toInt()
    }

    /** Value for the "mikrotik_gateway" setting. */
    val gateway get() = "http://127.0.0.1:$httpPort"

    val api: MikroTikApi = Retrofit.Builder()
        .baseUrl("$gateway/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(MikroTikApi::class.java)

    private fun call(method: String, path: String, body: Map<String, Any?>? = null): String {
        val rb = body?.let { gson.toJson(it).toRequestBody("application/json".toMediaType()) }
        val req = Request.Builder().url("$gateway/rest/$path").method(method, rb).build()
        client.newCall(req).execute().use { res ->
            val text = res.body?.string() ?: ""
            check(res.isSuccessful) { "$method $path -> ${res.code} $text" }
            return text
        }
    }

    /** Records of a list menu, e.g. "ip/hotspot/active". */
    fun menu(path: String): List<Map<String, String>> =
        gson.fromJson(call("GET", path), object : TypeToken<List<Map<String, String>>>() {}.type)

    /** A single-record menu ("system/clock") or one record (e.g. "queue/simple/<.id or name>"). */
    fun record(path: String): Map<String, String> =
        gson.fromJson(call("GET", path), object : TypeToken<Map<String, String>>() {}.type)

    /** Adds a record to a list menu; returns it with its ".id". */
    fun add(path: String, fields: Map<String, Any?>): Map<String, String> =
        gson.fromJson(call("PUT", path, fields), object : TypeToken<Map<String, String>>() {}.type)

    /** Sets fields of a record ("interface/ether1") or of a single-record menu ("system/clock"). */
    fun set(path: String, fields: Map<String, Any?>) {
        call("PATCH", path, fields)
    }

    override fun close() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }
}
