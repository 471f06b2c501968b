/*
 * Captures the start of a request body into an exchange attribute, for requests whose content type
 * matches a configured list (JSON by default). The filter swaps in a decorated request whose body
 * is replayed. This lets a side subscription read the first buffers while the routed request still
 * gets the full body. After the chain completes, the stored snapshot is logged at debug level.
 */
package gaf3.core.gateway.filter.factory

import java.nio.charset.Charset

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.cloud.gateway.filter.GatewayFilter
import org.springframework.cloud.gateway.filter.GatewayFilterChain
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory
import org.springframework.cloud.gateway.support.ShortcutConfigurable
import org.springframework.core.Ordered
import org.springframework.core.io.buffer.DataBuffer
import org.springframework.core.io.buffer.DataBufferUtils
import org.springframework.http.MediaType
import org.springframework.http.server.reactive.ServerHttpRequestDecorator
import org.springframework.web.server.ServerWebExchange

import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

/**
 * Stores a snapshot of the request body in the exchange attributes for matching media types.
 */
class PeekRequestBodyGatewayFilterFactory : AbstractGatewayFilterFactory<PeekRequestBodyGatewayFilterFactory.Config>(Config::class.java) {

    companion object {
        internal val log = LoggerFactory.getLogger(PeekRequestBodyGatewayFilterFactory::class.java)

        const val MEDIA_TYPES_KEY = "mediaTypes"
        const val ORIGINAL_REQUEST_BODY_SNAPSHOT = "ORIGINAL_REQUEST_BODY_SNAPSHOT"
    }

    /**
     * The limit counts characters of the decoded text, not bytes.
     */
    @Value("\${gateway.request.body.peek-size:2000}")
    var peekSize: Int = 2000

    override fun shortcutFieldOrder(): List<String> = arrayListOf(MEDIA_TYPES_KEY)

    /**
     * GATHER_LIST collects all shortcut arguments into mediaTypes, e.g.
     * "PeekRequestBody=application/json,text/plain".
     */
    override fun shortcutType(): ShortcutConfigurable.ShortcutType = ShortcutConfigurable.ShortcutType.GATHER_LIST

    /**
     * A null or empty list reads back as application/json only.
     */
    class Config { var mediaTypes: Array<String>? = null
        get() = if ((field?.size ?: 0) > 0) field else arrayOf(MediaType.APPLICATION_JSON_VALUE)
    }

    override fun apply(factoryConfig: Config): GatewayFilter = PeekRequestGatewayFilter(factoryConfig)

    inner class PeekRequestGatewayFilter(private val factoryConfig: Config)
        : GatewayFilter, Ordered {

        override fun getOrder() = -1

        // The decorated request writes into the original exchange's attributes, so the snapshot is
        // readable here after the chain completes.
        override fun filter(exchange: ServerWebExchange, chain: GatewayFilterChain): Mono<Void> {
            return chain
                .filter(
                    exchange
                        .mutate()
                        .request(PeekedServerHttpRequest(exchange, factoryConfig))
                        .build()
                )
                .then(Mono.fromRunnable {
                    log.debug("content-type: {}", exchange.request.headers.contentType)
                    val requestBodySnapshot = exchange.attributes[ORIGINAL_REQUEST_BODY_SNAPSHOT] as? String
                    log.debug("peek request body snapshot:\n{}", requestBodySnapshot)
                })
        }

    }

    inner class PeekedServerHttpRequest(private val exchange: ServerWebExchange, private val factoryConfig: Config)
        : ServerHttpRequestDecorator(exchange.request) {

        /**
         * replay() caches every element, so the routed request and the peek subscription both see
         * the same buffers. Each call to getBody builds a new replay and starts a new peek.
         */
        override fun getBody(): Flux<DataBuffer> = Flux.from(delegate.body)
            .replay()
            .autoConnect()
            .also {
                // The peek subscribes at once, and autoConnect connects on that first subscriber,
                // so reading starts when getBody is called. Only the first two chunks are joined,
                // so a body split over more chunks is snapshotted partially.
                DataBufferUtils
                    // join up to 2 elements, each kept alive until read, since the routed request
                    // releases the ones it has sent
                    .join(it.take(2).map { b -> DataBufferUtils.retain(b) })
                    .subscribe { buffer ->
                        val contentType: MediaType? = headers.contentType
                        // A missing Content-Type matches nothing, so no snapshot is stored.
                        val ok = factoryConfig.mediaTypes?.any { mediaType ->
                            runCatching {
                                MediaType.parseMediaType(mediaType).isCompatibleWith(contentType)
                            }.recoverCatching { ex ->
                                log.warn("Invalid Media Type: $mediaType", ex)
                                // An unparsable configured type counts as a non-match instead of
                                // failing the peek.
                                false
                            }.getOrThrow()
                        } ?: false

                        if (ok) {
                            // Decoded with the platform default charset, then cut, e.g. a
                            // 5000-character body keeps its first 2000 characters with the default
                            // limit.
                            val requestBodySnapshot = buffer
                                .toString(Charset.defaultCharset())
                                .take(peekSize)

                            exchange.attributes[ORIGINAL_REQUEST_BODY_SNAPSHOT] = requestBodySnapshot
                        }
                        // The joined buffer is released whether or not a snapshot was stored.
                        DataBufferUtils.release(buffer)
                    }
            }

    }
}
