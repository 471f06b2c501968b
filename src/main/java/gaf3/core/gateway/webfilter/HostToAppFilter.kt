package gaf3.core.gateway.webfilter

import java.util.Locale
import java.util.regex.Pattern

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.http.HttpHeaders
import org.springframework.web.server.ServerWebExchange
import org.springframework.web.server.WebFilter
import org.springframework.web.server.WebFilterChain

import reactor.core.publisher.Mono

/**
 * 通过Host设置部分请求头
 */
class HostToAppFilter : WebFilter {

    override fun filter(exchange: ServerWebExchange, chain: WebFilterChain): Mono<Void> {
        log.debug("Set X-App use Host")
        // A request without a Host header matches nothing and passes on unchanged.
        val host = exchange.request.headers.getFirst("Host") ?: ""
        // The regex is anchored and needs only ".smart" after the label. A host like "hr.smartx"
        // therefore matches too.
        val p = Pattern.compile("^([a-z0-9]+)\\.smart.*")
        val m = p.matcher(host.lowercase(Locale.getDefault()))
        if (m.matches()) {
            var app: String = m.group(1)
            if (!arrayOf("hr", "wx", "plat").contains(app)) {
                app = "www"
            }
            exchange.attributes["X-App"] = app
            // The header is set on a mutated copy of the request and replaces any X-App value the
            // client sent.
            val request = exchange.request.mutate()
                    .headers { httpHeaders: HttpHeaders -> httpHeaders["X-App"] = app }
                    .build()
            log.debug("Set X-Tenant : {}", app)
            return chain.filter(exchange.mutate().request(request).build())
        } else {
            log.debug("Not matches: {}", host.lowercase(Locale.getDefault()))
        }
        return chain.filter(exchange.mutate().build())
    }

    companion object {
        internal val log: Logger = LoggerFactory.getLogger(HostToAppFilter::class.java)
    }
}
