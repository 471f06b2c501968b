/*
 * Starts a Spring Boot application that scans every package under gaf3.core and registers the
 * gateway's custom filter factories, its route predicate factory and its web filters as beans.
 * Spring injects LogService and GafLogConfigure into the log filter factory, and VerifyCodeService
 * into the verify-code factory. Properties under gateway.api-access are bound into an
 * ApiAccessConfigure bean, whose includes and excludes lists go to ApiAccessFilter.
 * JwtClaimsFilter gets its signing secret from gateway.jwt.secret, so startup fails when that
 * property is missing.
 */
package gaf3.core.gateway

import gaf3.core.gateway.filter.factory.ForwardGatewayFilterFactory
import gaf3.core.gateway.filter.factory.LogGatewayFilterFactory
import gaf3.core.gateway.filter.factory.PeekRequestBodyGatewayFilterFactory
import gaf3.core.gateway.filter.factory.PeekResponseBodyGatewayFilterFactory
import gaf3.core.gateway.filter.factory.SetRequestHeaderExGatewayFilterFactory
import gaf3.core.gateway.filter.factory.VerifyCodeGatewayFilterFactory
import gaf3.core.gateway.handler.predicate.ExcludesRoutePredicateFactory
import gaf3.core.gateway.webfilter.ApiAccessFilter
import gaf3.core.gateway.webfilter.HostToAppFilter
import gaf3.core.gateway.webfilter.JwtClaimsFilter
import gaf3.core.services.log.config.GafLogConfigure
import gaf3.core.services.log.service.LogService
import gaf3.core.services.verify.service.VerifyCodeService

import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.runApplication
import org.springframework.context.annotation.Bean

@SpringBootApplication(scanBasePackages = ["gaf3.core"])
class GatewayApplication {
    @Bean fun forwardGatewayFilterFactory() = ForwardGatewayFilterFactory()

    @Bean fun logGatewayFilterFactory(service: LogService, config: GafLogConfigure) = LogGatewayFilterFactory(service, config)

    @Bean fun peekRequestBodyGatewayFilterFactory() = PeekRequestBodyGatewayFilterFactory()

    @Bean fun peekResponseBodyGatewayFilterFactory() = PeekResponseBodyGatewayFilterFactory()

    @Bean fun setRequestHeaderExGatewayFilterFactory() = SetRequestHeaderExGatewayFilterFactory()

    @Bean fun verifyCodeGatewayFilterFactory(service: VerifyCodeService) = VerifyCodeGatewayFilterFactory(service)

    @Bean fun excludesRoutePredicateFactory() = ExcludesRoutePredicateFactory()

    @Bean fun hostToAppFilter() = HostToAppFilter()

    /**
     * Spring binds this object before apiAccessFilter asks for it as a parameter, so the filter is
     * built from already-bound lists.
     */
    @Bean @ConfigurationProperties(prefix = "gateway.api-access")
    fun apiAccessConfigure() = ApiAccessFilter.ApiAccessConfigure()

    @Bean fun apiAccessFilter(config: ApiAccessFilter.ApiAccessConfigure) = ApiAccessFilter(config.includes, config.excludes)

    /**
     * The secret's bytes become an HMAC key in JwtClaimsFilter, and jjwt's Keys.hmacShaKeyFor
     * rejects keys shorter than 32 bytes, so a shorter secret stops the context from starting.
     */
    @Bean fun jwtClaimsFilter(@Value("\${gateway.jwt.secret}") secret: String) = JwtClaimsFilter(secret)
}

fun main(args: Array<String>) {
    runApplication<GatewayApplication>(*args)
}
