package gaf3.core.gateway.filter.factory

import org.slf4j.LoggerFactory
import org.springframework.cloud.gateway.filter.GatewayFilter
import org.springframework.cloud.gateway.filter.OrderedGatewayFilter
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils
import java.net.URI

class ForwardGatewayFilterFactory: AbstractGatewayFilterFactory<ForwardGatewayFilterFactory.Config>(Config::class.java) {
    companion object {
        internal val log = LoggerFactory.getLogger(ForwardGatewayFilterFactory::class.java)

        const val PATH_KEY = "path"
        const val ORDER_KEY = "order"
    }

    class Config {
        var path: String? = null
        var order: Int = 10001
    }

    /**
     * With shortcut arguments, the first value becomes path and the second becomes order, so "/x,
     * 5" sets path "/x" and order 5.
     */
    override fun shortcutFieldOrder(): MutableList<String> {
        return arrayListOf(PATH_KEY, ORDER_KEY)
    }

    override fun apply(config: Config): GatewayFilter {
        return OrderedGatewayFilter({exchange, chain ->
            val path = config.path ?: exchange.request.path
            val uri = URI("forward://${path}")
            // The forward scheme in this attribute tells the gateway to handle the request locally
            // instead of proxying it.
            exchange.attributes.put(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR, uri)
            log.debug("Forward to: {}", path)
            // The forward routing dispatches the exchange with its request path, so that path is set too.
            chain.filter(exchange.mutate().request { it.path(path.toString()) }.build())
        }, config.order)
    }

}
