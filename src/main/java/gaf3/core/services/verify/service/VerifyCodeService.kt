package gaf3.core.services.verify.service

import org.springframework.data.redis.core.StringRedisTemplate
import org.springframework.stereotype.Service

/**
 * 验证码校验：验证码由其他服务生成，以 state 为键存于 Redis
 */
@Service
class VerifyCodeService(private val redis: StringRedisTemplate) {

    /** True when the code stored under [state] equals [code]; false when none is stored or it differs. */
    fun verify(state: String, code: String): Boolean = redis.opsForValue().get(state) == code
}
