/*
 * Builds a route predicate that negates the inherited path predicate, so a route matches only
 * requests whose path matches none of the configured patterns.
 */
package gaf3.core.gateway.handler.predicate

import java.util.function.Predicate

import org.springframework.cloud.gateway.handler.predicate.GatewayPredicate
import org.springframework.cloud.gateway.handler.predicate.PathRoutePredicateFactory
import org.springframework.web.server.ServerWebExchange

/**
 * exclude路径谓词工厂类
 * Takes a set of patterns and excludes patterns. It excludes
 * when the incoming request path matches a pattern.
 */
class ExcludesRoutePredicateFactory: PathRoutePredicateFactory() {

    override fun apply(config: Config): Predicate<ServerWebExchange> {
        val p: Predicate<ServerWebExchange> = super.apply(config)
        return object : GatewayPredicate {
            override fun test(exchange: ServerWebExchange): Boolean {
                // A path matching any pattern yields false here, and the route is skipped for that
                // request.
                return !p.test(exchange)
            }

            // The text uses the same config read when the predicate was built.
            override fun toString(): String {
                return String.format(
                        "Excludes: %s, match trailing slash: %b",
                        config.getPatterns(),
                        config.isMatchOptionalTrailingSeparator()
                )
            }
        }
    }
}
