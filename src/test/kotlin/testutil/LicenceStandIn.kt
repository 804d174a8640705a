package testutil

import java.io.Closeable
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The licence server stand-in (stubs/licence/licence.py, refuses every validation request) as a
 * python3 subprocess on a free 127.0.0.1 port. Store [url] under the setting "license_server_url".
 */
class LicenceStandIn : Closeable {
    private val process: Process
    val port: Int

    init {
        val script = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
            .map { File(it, "stubs/licence/licence.py") }.first { it.exists() }
        process = ProcessBuilder("python3", script.path, "--port", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val ready = process.inputStream.bufferedReader().readLine()
        port = ready?.removePrefix("READY http=")?.toIntOrNull()
            ?: run { process.destroy(); error("licence stand-in did not start (exit ${process.waitFor()})") }
    }

    val url get() = "http://127.0.0.1:$port/api/license/validate"

    override fun close() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }
}
