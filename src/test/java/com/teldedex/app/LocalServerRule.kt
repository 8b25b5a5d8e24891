package com.teldedex.app

import java.net.InetAddress
import java.net.URI
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource

/**
 * A local HTTP server on the host and port of BuildConfig.API_BASE_URL that answers each path
 * (without its query) from [routes]: a JSON body, or a status and body. It records the requests.
 */
class LocalServerRule(val routes: MutableMap<String, Pair<Int, String>> = mutableMapOf()) : ExternalResource() {
    val server = MockWebServer()

    fun reply(path: String, body: String, status: Int = 200) {
        routes[path] = status to body
    }

    fun takeRequest(): RecordedRequest = server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS)!!

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val (status, body) = routes[request.path.orEmpty().substringBefore('?')] ?: (404 to """{"message":"Tidak ditemukan"}""")
                return MockResponse().setResponseCode(status).setBody(body)
            }
        }
        val uri = URI(BuildConfig.API_BASE_URL)
        server.start(InetAddress.getByName(uri.host), uri.port)
    }

    override fun after() {
        finishActivities()
        server.shutdown()
    }
}
