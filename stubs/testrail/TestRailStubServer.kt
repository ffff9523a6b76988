// Stand-in for a TestRail server (not the real TestRail product): the HTTP front end (JDK HttpServer on
// 127.0.0.1) and the command line of the TestRail API v2 stand-in.
package testrail.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.Executors

/**
 * A TestRail API v2 stand-in serving the data of [dataFile] (kept in memory, writes included) at
 * `http://localhost:<port>/index.php?/api/v2/...` on the loopback interface. Port 0 picks a free port.
 */
class TestRailStubServer(dataFile: Path, port: Int = 0) {
    private val data = TestRailData(dataFile)
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "testrail-stand-in").apply { isDaemon = true } }

    /** The port actually bound. */
    val port: Int = server.address.port

    /** The base URL to give the TestRail client: `http://localhost:<port>/`. */
    val url: String = "http://localhost:${this.port}/"

    private val api = TestRailApi(data, url)

    init {
        server.executor = executor
        server.createContext("/") { handle(it) }
    }

    fun start(): TestRailStubServer = apply { server.start() }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) = exchange.use { ex ->
        val (status, json) = try {
            val uri = ex.requestURI
            200 to api.handle(ex.requestMethod, uri.rawPath, uri.rawQuery, ex.requestHeaders.getFirst("Authorization")) {
                ex.requestBody.readBytes().toString(Charsets.UTF_8)
            }
        } catch (e: ApiError) {
            e.status to error(e.message)
        } catch (e: Exception) {
            500 to error("Internal error in the TestRail stand-in: $e")
        }
        val bytes = json.toString().toByteArray(Charsets.UTF_8) // compact JSON
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun error(message: String?): JsonElement = JsonObject(mapOf("error" to JsonPrimitive(message ?: "Unknown error.")))
}

/** Command line: `[port] [dataFile]`, defaults 8085 and `stubs/testrail/testrail-data.json`; runs until killed. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8085
    val dataFile = Paths.get(args.getOrNull(1) ?: "stubs/testrail/testrail-data.json")
    val server = TestRailStubServer(dataFile, port).start()
    println("TestRail stand-in listening on ${server.url}")
    Thread.currentThread().join()
}
