package com.fentato.phone.testing

import com.fentato.phone.BuildConfig
import java.io.File
import java.net.URI

/**
 * Runs the backend stand-in (stubs/backend, built by the test command) as a child process on the
 * port that BuildConfig.API_BASE_URL names. Its pid is kept in a system property, since each
 * Robolectric sandbox loads this object anew.
 */
object Backend {
    private const val PID = "fentato.backend.pid"
    val port: Int = URI(BuildConfig.API_BASE_URL).port

    /** Starts the server unless it runs; [accessTtl] (seconds) restarts it with that token lifetime. */
    fun start(accessTtl: Long? = null) {
        if (accessTtl == null && running()) return
        stop()
        val jar = File("stubs/backend/target/fentato-backend.jar")
        check(jar.isFile) { "build the backend first: mvn -f stubs/backend/pom.xml package" }
        val cmd = mutableListOf("java", "-jar", jar.path, "--port", "$port")
        if (accessTtl != null) cmd += listOf("--access-ttl", "$accessTtl")
        val process = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val ready = process.inputStream.bufferedReader().readLine()
        check(ready?.contains("listening") == true) { "backend did not start: $ready" }
        Thread { process.inputStream.transferTo(java.io.OutputStream.nullOutputStream()) }.apply { isDaemon = true }.start()
        System.setProperty(PID, process.pid().toString())
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    }

    fun stop() {
        val handle = System.getProperty(PID)?.toLongOrNull()?.let { ProcessHandle.of(it).orElse(null) } ?: return
        handle.destroy()
        handle.onExit().get()
        System.clearProperty(PID)
    }

    private fun running() =
        System.getProperty(PID)?.toLongOrNull()?.let { ProcessHandle.of(it).map(ProcessHandle::isAlive).orElse(false) } == true
}
