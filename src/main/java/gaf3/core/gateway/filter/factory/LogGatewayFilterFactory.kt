/*
 * Writes one audit log record per routed request, after the downstream chain has finished. The
 * route description comes from the log configuration keyed by path, method and query. The user
 * comes from the JWT claims stored by the claims web filter, or else from a request body snapshot.
 * On failure, the response body snapshot is added as detail. Those snapshots are exchange
 * attributes written by the peek filters, so this filter has to run once they are set, which is
 * what the configured order is for.
 */
package gaf3.core.gateway.filter.factory

import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule

import gaf3.core.gateway.filter.factory.PeekRequestBodyGatewayFilterFactory.Companion.ORIGINAL_REQUEST_BODY_SNAPSHOT
import gaf3.core.gateway.filter.factory.PeekResponseBodyGatewayFilterFactory.Companion.ORIGINAL_RESPONSE_BODY_SNAPSHOT
import gaf3.core.gateway.webfilter.JwtClaimsFilter
import gaf3.core.services.log.config.GafLogConfigure
import gaf3.core.services.log.domain.LogForm
import gaf3.core.services.log.service.LogService

import io.jsonwebtoken.Claims

import org.slf4j.LoggerFactory
import org.springframework.cloud.gateway.filter.GatewayFilter
import org.springframework.cloud.gateway.filter.NettyWriteResponseFilter
import org.springframework.cloud.gateway.filter.OrderedGatewayFilter
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory

import reactor.core.publisher.Mono

class LogGatewayFilterFactory(
    private val service: LogService,
    val config: GafLogConfigure,
) : AbstractGatewayFilterFactory<LogGatewayFilterFactory.Config>(Config::class.java) {

    companion object {
        internal val log = LoggerFactory.getLogger(LogGatewayFilterFactory::class.java)
        private val mapper: ObjectMapper = ObjectMapper()
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .registerModule(JavaTimeModule())

        /** Reads [key] from a JSON object body; null if the body is not a JSON object or cannot be parsed. */
        fun extractBody(json: String, key: String): String? {
            // Parses into a HashMap of String to Any, so a body that is an array, a scalar or
            // invalid JSON throws and becomes null; for example {"username":5} with key "username"
            // yields "5".
            val type: JavaType = mapper.typeFactory.constructParametricType(HashMap::class.java, String::class.java, Any::class.java)
            return runCatching {
                (mapper.readValue<Any>(json, type) as? Map<*, *>)?.get(key)?.toString()
            }.getOrNull()
        }
    }

    /**
     * The logging runs in then(), so it happens only after the chain completes normally; an error
     * from the chain skips it.
     */
    override fun apply(factoryConfig: Config): GatewayFilter = OrderedGatewayFilter({ exchange, chain ->
        chain
            .filter(exchange)
            .then(Mono.fromRunnable {
                val req = exchange.request
                val res = exchange.response

                // A request with no matching log description is never recorded.
                val route = this.config.extract(req.path.toString(), req.methodValue, req.queryParams)
                if (route == null) {
                    log.warn("未匹配到该请求的日志描述，不能记录日志: {}", req.path)
                    return@fromRunnable
                }

                // The first element (userId) is discarded; without claims, all three parts are
                // null.
                val (_, userName, subject) = (exchange.attributes[JwtClaimsFilter.CLAIMS_ATTR] as Claims?)
                    ?.let{ extractUser(it) }
                    ?: arrayOfNulls(3)

                // Without a JWT subject, fall back to the username in the request body (e.g. a login request)
                val userAcct = subject ?: run {
                    val requestBody = exchange.attributes[ORIGINAL_REQUEST_BODY_SNAPSHOT] as? String
                    return@run requestBody?.let{ extractBody(it, "username") }.also { log.debug("extract username from request body: {}", it) }
                } ?: run {
                    log.warn("用户未登录，不能记录日志")
                    return@fromRunnable
                }

                val data = LogForm().apply {
                    logType = route.logType
                    module = route.module
                    event = route.event
                    action = route.action
                    target = route.target
                    param = req.queryParams.toString()

                    // A missing status code counts as failure, the same as any non-2xx status.
                    result = if (res.statusCode?.is2xxSuccessful == true) "成功" else "失败"
                    this.userAcct = userAcct
                    // Without a name claim, the display name repeats the account.
                    this.userName = userName ?: userAcct
                    userIp = run {
                        // Only the first value of the header list is taken, as it stands; a
                        // comma-separated value in that entry is kept whole.
                        val ip = req.headers["X-Forwarded-For"] ?: req.headers["X-Real-IP"]
                        return@run ip?.firstOrNull()
                            ?: req.remoteAddress?.hostString
                            ?.let{ host -> if (host == "0:0:0:0:0:0:0:1") "127.0.0.1" else host }
                    }

                    // Detail is filled only for failed requests, from the response body snapshot
                    // if one was stored.
                    if (result != "成功")
                        detail =  exchange.attributes[ORIGINAL_RESPONSE_BODY_SNAPSHOT] as? String
                }

                // The record is created inside the runnable, so it runs on whatever thread
                // completes the chain.
                service.create(data)

            })
    }, factoryConfig.order)

    /**
     * Returns userId, name and subject, in the positions the destructuring above expects.
     */
    private fun extractUser(claims: Claims) = arrayOf(claims["userId"] as String?, claims["name"] as String?, claims.subject)

    class Config {
        /**
         * Before PeekResponseBody and the response write, so the log runs once the response body,
         * and so its snapshot, has been written.
         */
        var order: Int = NettyWriteResponseFilter.WRITE_RESPONSE_FILTER_ORDER - 2
    }

}
