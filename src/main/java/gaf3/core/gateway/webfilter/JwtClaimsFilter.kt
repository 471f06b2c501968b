package gaf3.core.gateway.webfilter

import io.jsonwebtoken.Jwts
import io.jsonwebtoken.security.Keys

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.http.HttpHeaders
import org.springframework.web.server.ServerWebExchange
import org.springframework.web.server.WebFilter
import org.springframework.web.server.WebFilterChain

import reactor.core.publisher.Mono

/**
 * 解析 Authorization: Bearer 令牌
 *
 * A token signed (HS256) with the secret puts its Claims under [CLAIMS_ATTR]; without a token, or
 * with an invalid one, the request goes on without claims.
 */
class JwtClaimsFilter(secret: String) : WebFilter {

    private val parser = Jwts.parserBuilder().setSigningKey(Keys.hmacShaKeyFor(secret.toByteArray())).build()

    override fun filter(exchange: ServerWebExchange, chain: WebFilterChain): Mono<Void> {
        val token = exchange.request.headers.getFirst(HttpHeaders.AUTHORIZATION)
            ?.takeIf { it.startsWith("Bearer ") }
            ?.substring("Bearer ".length)
        if (token != null) {
            runCatching { parser.parseClaimsJws(token).body }
                .onSuccess { exchange.attributes[CLAIMS_ATTR] = it }
                .onFailure { log.debug("Invalid token: {}", it.message) }
        }
        return chain.filter(exchange)
    }

    companion object {
        const val CLAIMS_ATTR = "NafGateway.jwtClaims"
        internal val log: Logger = LoggerFactory.getLogger(JwtClaimsFilter::class.java)
    }
}
