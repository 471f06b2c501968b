package gaf3.core.gateway

import java.util.concurrent.TimeUnit

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.BeforeEach
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import org.springframework.test.web.reactive.server.WebTestClient

/**
 * The whole application, with its own application.yml, routed to a local upstream that answers
 * with the request's body and the status its "status" query parameter asks for.
 */
@SpringBootTest(
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = ["spring.datasource.url=jdbc:h2:mem:gaf-log", "gateway.response.body.peek-size=40"]
)
abstract class GatewayTestBase {
    @Autowired
    lateinit var client: WebTestClient

    @BeforeEach
    fun forgetUpstreamRequests() {
        while (upstream.takeRequest(0, TimeUnit.SECONDS) != null) continue
    }

    /** The request the upstream received since the last call, or null when none came. */
    fun upstreamRequest(): RecordedRequest? = upstream.takeRequest(200, TimeUnit.MILLISECONDS)

    companion object {
        val upstream = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse()
                    .setResponseCode(request.requestUrl?.queryParameter("status")?.toInt() ?: 200)
                    .setHeader("Content-Type", "application/json")
                    .setBody(request.body.clone().readUtf8())
            }
            start()
        }

        @JvmStatic
        @DynamicPropertySource
        fun upstreamUri(registry: DynamicPropertyRegistry) {
            registry.add("gateway.upstream-uri") { upstream.url("").toString().removeSuffix("/") }
        }
    }
}
