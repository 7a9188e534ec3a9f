/*
 * Stand-in for the office server, which can't be had here. Serves on a free port of 127.0.0.1:
 * getLatestApp.act answers in the app's envelope (rtState, rtMsrg, rtData) with the newest of the
 * releases it is given, or rtState 0 with no rtData when it has none; any other GET path is the file of that
 * name in the folder it is given, or 404.
 */
package cn.weldabex.gyoa.server

import cn.weldabex.gyoa.net.entity.App
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress

class OfficeServer(private val folder: File, private val releases: List<App>) : Closeable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val address: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path == "/yh/core/funcs/app/act/AppAct/getLatestApp.act") {
            val newest = releases.maxByOrNull { it.version }
            val envelope = if (newest != null) mapOf("rtState" to 0, "rtMsrg" to "", "rtData" to newest)
            else mapOf("rtState" to 0, "rtMsrg" to "没有可用的版本")
            send(exchange, 200, Gson().toJson(envelope).toByteArray())
            return
        }
        val file = File(folder, path)
        if (file.isFile && file.canonicalPath.startsWith(folder.canonicalPath + File.separator)) {
            send(exchange, 200, file.readBytes())
        } else {
            send(exchange, 404, ByteArray(0))
        }
    }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() {
        server.stop(0)
    }
}
