/*
 * Checks that /verify requests reach the upstream only when the code stored in Redis under state
 * equals the given code. Any other request gets a 400 JSON error with errcode -11, and nothing is
 * forwarded.
 */
package gaf3.core.gateway

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.data.redis.core.StringRedisTemplate

/** Needs Redis on localhost:6379. */
class VerifyCodeTest : GatewayTestBase() {
    @Autowired
    lateinit var redis: StringRedisTemplate

    /**
     * Stores the codes again before each test, so every check starts with s1 set to "1234" and s2
     * set to an empty code.
     */
    @BeforeEach
    fun storeCodes() {
        redis.opsForValue().set("s1", "1234")
        redis.opsForValue().set("s2", "")
    }

    private fun rejected(query: String) {
        client.get().uri("/verify/x$query").exchange()
            .expectStatus().isBadRequest
            .expectHeader().valueEquals("Content-Type", "application/json;charset=UTF-8")
            .expectBody(String::class.java).isEqualTo("""{"errcode":-11,"errmsg":"验证码无效"}""")
        // Null after the wait shows that the rejected request was never forwarded.
        assertThat(upstreamRequest()).isNull()
    }

    @Test
    fun `the stored code passes to the upstream`() {
        client.get().uri("/verify/x?state=s1&code=1234").exchange().expectStatus().isOk
        // The query string reaches the upstream unchanged.
        assertThat(upstreamRequest()!!.path).isEqualTo("/verify/x?state=s1&code=1234")
    }

    @Test
    fun `a wrong code is rejected`() = rejected("?state=s1&code=9999")

    @Test
    fun `a missing or blank state or code is rejected without asking Redis`() {
        // s2 holds an empty code, so asking Redis would let this one through
        rejected("?state=s2&code=")
        rejected("?code=1234")
    }
}
