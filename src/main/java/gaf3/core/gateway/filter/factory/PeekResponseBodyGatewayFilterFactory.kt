/*
 * Copies the leading text of a proxied response body into an exchange attribute and logs it once
 * the chain completes. For each route config the factory builds a PeekResponseGatewayFilter. That
 * filter asks upstream for an uncompressed body and swaps in a PeekedServerHttpResponse. The
 * response's writeWith replays the body, inspects the first buffer, and stores up to peekSize
 * characters under ORIGINAL_RESPONSE_BODY_SNAPSHOT, but only when the content type matches a
 * configured media type. After the downstream chain finishes, the filter logs the content type and
 * that snapshot at debug level.
 */
package gaf3.core.gateway.filter.factory

import java.nio.charset.Charset
import org.reactivestreams.Publisher
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.cloud.gateway.filter.GatewayFilter
import org.springframework.cloud.gateway.filter.GatewayFilterChain
import org.springframework.cloud.gateway.filter.NettyWriteResponseFilter
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils
import org.springframework.cloud.gateway.support.ShortcutConfigurable.ShortcutType
import org.springframework.core.Ordered
import org.springframework.core.io.buffer.DataBuffer
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.http.server.reactive.ServerHttpResponseDecorator
import org.springframework.web.server.ServerWebExchange
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

class PeekResponseBodyGatewayFilterFactory :
    AbstractGatewayFilterFactory<PeekResponseBodyGatewayFilterFactory.Config>(Config::class.java) {

    companion object {
        internal val log = LoggerFactory.getLogger(PeekResponseBodyGatewayFilterFactory::class.java)

        const val MEDIA_TYPES_KEY = "mediaTypes"

        const val ORIGINAL_RESPONSE_BODY_SNAPSHOT = "ORIGINAL_RESPONSE_BODY_SNAPSHOT"
    }

    /**
     * Caps the snapshot length in characters of the decoded string, not in bytes; it falls back to
     * 2000 when the property is absent.
     */
    @Value("\${gateway.response.body.peek-size:2000}")
    var peekSize: Int = 2000

    class Config {
        var mediaTypes: Array<String>? = null
            get() = if ((field?.size ?: 0) > 0)
                field
            else
                arrayOf(
                    MediaType.APPLICATION_JSON_VALUE,
                    MediaType.APPLICATION_XML_VALUE,
                    MediaType.TEXT_HTML_VALUE,
                    MediaType.TEXT_MARKDOWN_VALUE,
                    MediaType.TEXT_PLAIN_VALUE,
                    MediaType.TEXT_XML_VALUE
                )
    }

    override fun shortcutFieldOrder(): List<String> = arrayListOf(MEDIA_TYPES_KEY)

    /**
     * GATHER_LIST binds every shortcut argument into the single mediaTypes field, so
     * "PeekResponseBody=application/json,text/plain" yields two entries.
     */
    override fun shortcutType() = ShortcutType.GATHER_LIST

    override fun apply(factoryConfig: Config): GatewayFilter {
        return PeekResponseGatewayFilter(factoryConfig)
    }

    inner class PeekResponseGatewayFilter(private val factoryConfig: Config) : GatewayFilter, Ordered {

        override fun filter(exchange: ServerWebExchange, chain: GatewayFilterChain): Mono<Void> {
            return chain
                .filter(
                    exchange
                        .mutate()
                        // Ask upstream for an uncompressed body so it can be read as text
                        .request { builder ->
                            builder.header(HttpHeaders.ACCEPT_ENCODING, "identity").build()
                        }
                        .response(PeekedServerHttpResponse(exchange, factoryConfig))
                        .build()
                )
                .then(
                    Mono.fromRunnable {
                        log.debug("content-type: {}", exchange.response.headers.contentType)
                        // The attribute is absent when the type did not match or no buffer was
                        // written, so null is logged then.
                        val snapshot = exchange.attributes[ORIGINAL_RESPONSE_BODY_SNAPSHOT] as? String
                        log.debug("peek response body snapshot:\n{}", snapshot)
                    }
                )
        }

        override fun getOrder(): Int {
            // Sorting one below NettyWriteResponseFilter puts this filter earlier, so the
            // decorated response is already in the exchange when that filter writes the body.
            return NettyWriteResponseFilter.WRITE_RESPONSE_FILTER_ORDER - 1
        }
    }

    inner class PeekedServerHttpResponse(
        private val exchange: ServerWebExchange, private val factoryConfig: Config
    ) : ServerHttpResponseDecorator(exchange.response) {

        override fun writeWith(body: Publisher<out DataBuffer>): Mono<Void> {
            // Replay the body so the first chunk can be peeked without consuming it for the client
            val dataBuffers = Flux.from(body).replay().autoConnect()
            // With autoConnect's default of one subscriber, this take(1) subscription starts the
            // upstream. The replay cache keeps every buffer for the later delegate write. The
            // content type falls back to the attribute holding the original response content type.
            dataBuffers.take(1).subscribe { dataBuffer ->
                val contentType = exchange.response.headers.contentType
                    ?: exchange.getAttribute<MediaType>(ServerWebExchangeUtils.ORIGINAL_RESPONSE_CONTENT_TYPE_ATTR)
                val availablePeek = factoryConfig.mediaTypes?.any { mediaType ->

                    runCatching {
                        // A malformed configured entry throws here; it is logged and counted as no
                        // match, so the other entries are still tried.
                        MediaType.parseMediaType(mediaType).isCompatibleWith(contentType)
                    }.getOrElse { err ->
                        log.warn("Invalid Media Type: $mediaType", err)
                        false
                    }
                } ?: false
                if (availablePeek) {
                    // Only the first buffer is decoded, using the JVM default charset rather than
                    // the response's declared one. For example, with peekSize 2000 a
                    // 5000-character first chunk stores 2000 characters, and a body split into
                    // small chunks may store fewer than peekSize.
                    val snapshot = dataBuffer.toString(Charset.defaultCharset()).take(peekSize)
                    exchange.attributes[ORIGINAL_RESPONSE_BODY_SNAPSHOT] = snapshot
                }

            }

            // The delegate receives the replayed flux, so the client still gets every buffer,
            // including the peeked one.
            return delegate.writeWith(dataBuffers)
        }

        override fun writeAndFlushWith(body: Publisher<out Publisher<out DataBuffer>>): Mono<Void> {
            // flatMapSequential flattens the inner publishers in their original order into one
            // stream, so the same peeking logic applies.
            return writeWith(Flux.from(body).flatMapSequential { p -> p })
        }
    }
}
