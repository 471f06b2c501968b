/*
 * Sets a request header to the path of the configured value after filling its URI template
 * variables from those the route's predicates captured. It then continues the chain with the
 * rebuilt request.
 */
package gaf3.core.gateway.filter.factory

import org.springframework.cloud.gateway.filter.GatewayFilter
import org.springframework.cloud.gateway.filter.factory.AbstractNameValueGatewayFilterFactory
import org.springframework.cloud.gateway.filter.factory.AbstractNameValueGatewayFilterFactory.NameValueConfig
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils
import org.springframework.http.server.reactive.ServerHttpRequest
import org.springframework.web.util.UriTemplate

class SetRequestHeaderExGatewayFilterFactory : AbstractNameValueGatewayFilterFactory() {

    override fun apply(config: NameValueConfig): GatewayFilter {
        return GatewayFilter { exchange, chain ->
            val uriTemplate = UriTemplate(config.value)
            val uriVariables = exchange.getAttribute<Map<String, String>>(ServerWebExchangeUtils.URI_TEMPLATE_VARIABLES_ATTRIBUTE) ?: emptyMap()

            // For example, a value "/api/{id}" with captured id=42 expands to "/api/42".
            val newUri = uriTemplate.expand(uriVariables)

            // Only the raw, still-encoded path part of the expansion is used, and a null path
            // leaves the headers unchanged.
            val path = newUri.rawPath
            val request: ServerHttpRequest = exchange.request.mutate().headers { httpHeaders ->
                if (path != null) {
                    // Assigning the key replaces any values the header already had.
                    httpHeaders[config.name] = path
                }
            }.build()
            chain.filter(exchange.mutate().request(request).build())
        }
    }

}
