package com.fentato.phone.testing

import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections

/**
 * The server going away and coming back with its state kept (the stand-in keeps state in memory
 * only): the backend runs 100 ports up and a TCP relay on the app's port forwards to it; [down]
 * refuses every connection as an unreachable server does, [up] serves again.
 */
object Outage {
    private val target = Backend.port + 100
    private var server: ServerSocket? = null
    private var process: Process? = null
    private val open = Collections.synchronizedList(ArrayList<Socket>())

    fun start() {
        Backend.stop()
        process = ProcessBuilder("java", "-jar", File("stubs/backend/target/fentato-backend.jar").path, "--port", "$target")
            .redirectErrorStream(true).start().also {
                check(it.inputStream.bufferedReader().readLine().contains("listening"))
                Thread { it.inputStream.transferTo(java.io.OutputStream.nullOutputStream()) }.apply { isDaemon = true }.start()
                Runtime.getRuntime().addShutdownHook(Thread(it::destroy))
            }
        up()
    }

    fun up() {
        val ss = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", Backend.port)) }
        server = ss
        Thread {
            while (true) {
                val client = runCatching { ss.accept() }.getOrNull() ?: break
                val back = Socket("127.0.0.1", target)
                open += listOf(client, back)
                pipe(client, back); pipe(back, client)
            }
        }.apply { isDaemon = true }.start()
    }

    fun down() {
        server?.close()
        synchronized(open) { open.forEach { runCatching { it.close() } }; open.clear() }
    }

    fun close() {
        down()
        process?.destroy()
        process?.waitFor()
    }

    private fun pipe(from: Socket, to: Socket) = Thread {
        runCatching { from.getInputStream().transferTo(to.getOutputStream()) }
        runCatching { to.shutdownOutput() }
    }.apply { isDaemon = true }.start()
}
