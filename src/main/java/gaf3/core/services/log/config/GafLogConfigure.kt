package gaf3.core.services.log.config

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component
import org.springframework.util.AntPathMatcher
import org.springframework.util.MultiValueMap

/**
 * 操作日志描述配置：按请求路径、方法和参数找到该请求的日志描述
 */
@Component
@ConfigurationProperties(prefix = "gaf.log")
class GafLogConfigure {
    var routes: List<LogRoute> = listOf()

    class LogRoute {
        /** Ant-style path pattern, e.g. "/api/login". */
        var path: String = ""
        /** When set, the request method must be this one. */
        var method: String? = null
        /** When set, each query parameter's first value must equal the one given here. */
        var params: Map<String, String> = mapOf()

        var logType: String? = null
        var module: String? = null
        var event: String? = null
        var action: String? = null
        var target: String? = null
    }

    private val matcher = AntPathMatcher()

    /** The first description that matches the request; null when none does. */
    fun extract(path: String, method: String, queryParams: MultiValueMap<String, String>): LogRoute? =
        routes.firstOrNull { route ->
            matcher.match(route.path, path)
                && (route.method == null || route.method.equals(method, ignoreCase = true))
                && route.params.all { (name, value) -> queryParams.getFirst(name) == value }
        }
}
