/*
 * Gates requests by path prefix and answers 403 Forbidden for blocked paths. Paths starting with
 * /api always pass. Any other path must start with an include prefix when includes is non-empty,
 * and must also start with no exclude prefix. The filter reads only the two constructor arrays.
 * ApiAccessConfigure carries settings of the same shape as mutable properties.
 */
package gaf3.core.gateway.webfilter

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils
import org.springframework.http.HttpStatus
import org.springframework.web.server.ServerWebExchange
import org.springframework.web.server.WebFilter
import org.springframework.web.server.WebFilterChain

import reactor.core.publisher.Mono

/**
 * 白名单过滤器
 *
 * 用于限定访问某些开头的请求
 */
class ApiAccessFilter @JvmOverloads constructor(
        /**
         * 白名单过滤
         *
         * 非空时，仅允许白名单中的请求访问
         *
         * 白名单的请求路径前缀由include项来设置
         */
        val includes: Array<String> = arrayOf(),
        /**
         * 黑名单过滤
         *
         * 禁止黑名单中的请求访问
         *
         * 黑名单请求由exclude项设置
         */
        val excludes: Array<String> = arrayOf(),
) : WebFilter {


    /**
     * 配置ApiAccess过滤器
     */
    class ApiAccessConfigure {
        var includes: Array<String> = arrayOf()
        var excludes: Array<String> = arrayOf()
    }

    override fun filter(exchange: ServerWebExchange, chain: WebFilterChain): Mono<Void> {
        log.debug("[ApiAccess] start...")
        val path = exchange.request.path.value()
        log.debug("[ApiAccess] path : {}", path)
        when {
            // 默认拦截 不以/api作为起始的请求
            !path.startsWith("/api") -> {
                // An empty includes array turns the whitelist off. For example, includes = [/pub]
                // lets /pub/x go on to the exclude check but forbids /other.
                if (includes.isNotEmpty()) {
                    if (!includes.any { path.startsWith(it) }) {
                        // 非白名单，禁止访问
                        ServerWebExchangeUtils.setResponseStatus(exchange, HttpStatus.FORBIDDEN)
                        return exchange.response.setComplete()
                    }
                }
                // Excludes are checked after includes, so a prefix in both lists still blocks.
                // With includes = [/pub] and excludes = [/pub/secret], /pub/secret/a is forbidden.
                if (!excludes.any { path.startsWith(it) }) {
                    // 不是黑名单中的请求，允许访问
                    return chain.filter(exchange.mutate().build())
                }
                // 黑名单中的请求，禁止访问
                ServerWebExchangeUtils.setResponseStatus(exchange, HttpStatus.FORBIDDEN)
                return exchange.response.setComplete()
            }
        }
        // Reached only for paths starting with /api, which skip both lists. This also covers
        // /apix, since the test is a plain prefix match.
        return chain.filter(exchange.mutate().build())
    }

    companion object {
        internal val log: Logger = LoggerFactory.getLogger(ApiAccessFilter::class.java)
    }
}
