/*
 * Lets a gateway request continue only when its "state" and "code" query parameters pass
 * VerifyCodeService.verify. Otherwise it answers at once with a JSON error body and a 400 status.
 * Config.order sets the filter's place in the chain.
 */
package gaf3.core.gateway.filter.factory

import com.fasterxml.jackson.databind.node.JsonNodeFactory
import gaf3.core.services.verify.service.VerifyCodeService

import java.nio.charset.StandardCharsets

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.cloud.gateway.filter.GatewayFilter
import org.springframework.cloud.gateway.filter.GatewayFilterChain
import org.springframework.cloud.gateway.filter.OrderedGatewayFilter
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory
import org.springframework.core.io.buffer.DataBuffer
import org.springframework.http.HttpStatus
import org.springframework.web.server.ServerWebExchange

import reactor.core.publisher.Mono

class VerifyCodeGatewayFilterFactory(@Autowired val service: VerifyCodeService) : AbstractGatewayFilterFactory<VerifyCodeGatewayFilterFactory.Config>(Config::class.java) {
    class Config {
        /**
         * Order handed to OrderedGatewayFilter; defaults to 0.
         */
        var order = 0
    }

    override fun apply(config: Config): GatewayFilter {
        return OrderedGatewayFilter({ exchange: ServerWebExchange, chain: GatewayFilterChain ->
            val queryParams = exchange.request.queryParams
            // Only the first value of a repeated parameter is used, and a missing parameter gives
            // null.
            val state = queryParams["state"]?.firstOrNull()
            val code = queryParams["code"]?.firstOrNull()

            // The blank checks short-circuit, so verify runs only with two non-blank, non-null
            // strings.
            if (!state.isNullOrBlank() && !code.isNullOrBlank() && service.verify(state, code)) {
                // 请求认证通过，继续执行后续操作
                return@OrderedGatewayFilter chain.filter(exchange)
            }


            // 请求认证未通过，返回错误信息
            exchange.response.statusCode = HttpStatus.OK
            val msg = JsonNodeFactory.instance.objectNode()
            msg.put("errcode", -11)
            msg.put("errmsg", "验证码无效")
            // Gives {"errcode":-11,"errmsg":"验证码无效"} as UTF-8 bytes.
            val bits = msg.toString().toByteArray(charset = StandardCharsets.UTF_8)
            val buffer: DataBuffer = exchange.response.bufferFactory().wrap(bits)
            exchange.response.headers.add("Content-Type", "application/json;charset=UTF-8")
            exchange.response.statusCode = HttpStatus.BAD_REQUEST
            // chain.filter is never called on this path, so the request never reaches later
            // filters or the route.
            return@OrderedGatewayFilter exchange.response.writeWith(Mono.just(buffer));
        }, config.order
        )
    }
}
