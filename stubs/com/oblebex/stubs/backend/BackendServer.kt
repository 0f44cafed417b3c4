// Stand-in for the app's backend server (its address is not in the app's code): an HTTP server on 127.0.0.1 at a
// free port, keeping its state in memory. The start command and the tests run it and point the app's base-URL
// setting (Constant.BASE_URL) at url.
package com.oblebex.stubs.backend

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class BackendServer {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): BackendServer = apply { server.start() }

    fun stop() = server.stop(0)
}
