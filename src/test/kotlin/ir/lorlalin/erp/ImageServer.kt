/*
 * Serves one 8 by 8 PNG, made in memory, from an HTTP server on a free local port, so that a
 * notification test can fetch a real image. The server runs from construction until close.
 */
package ir.lorlalin.erp

import com.sun.net.httpserver.HttpServer

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO

/** A web server on this machine with one PNG image, for the notification pictures. */
class ImageServer : AutoCloseable {
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /**
     * Port 0 lets the system pick a free port, which url reads back. start serves requests on the
     * server's own thread.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/image.png") { exchange ->
            exchange.responseHeaders.add("Content-Type", "image/png")
            // The exact length is sent before the body, so the response goes out with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}/image.png"

    override fun close() = server.stop(0)
}
