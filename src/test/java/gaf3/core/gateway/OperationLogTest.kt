/*
 * Checks the operation-log rows written for requests that match a log description. The user comes
 * from a JSON body's username or from a valid Bearer token's claims. The IP comes from
 * X-Forwarded-For or the client address. RESULT and DETAIL follow the upstream status. The table
 * is emptied before each test, and rows are read only after a fixed pause.
 */
package gaf3.core.gateway

import io.jsonwebtoken.Jwts
import io.jsonwebtoken.security.Keys

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.MediaType
import org.springframework.jdbc.core.JdbcTemplate

class OperationLogTest : GatewayTestBase() {
    @Autowired
    lateinit var jdbc: JdbcTemplate

    @Value("\${gateway.jwt.secret}")
    lateinit var secret: String

    @BeforeEach
    fun clearLog() {
        // The in-memory H2 database outlives a single test, so clearing it keeps single() and
        // isEmpty() checks limited to this test's rows.
        jdbc.update("delete from gaf_log")
    }

    /** The rows, once the log filter, which runs after the response is sent, has written. */
    private fun logRows(): List<Map<String, Any?>> {
        // The wait gives the log write, which runs after the response, time to finish; a slower
        // write would leave the list empty.
        Thread.sleep(300)
        return jdbc.queryForList("select * from gaf_log order by id")
    }

    private fun login(body: String, query: String = "", type: MediaType = MediaType.APPLICATION_JSON, token: String? = null, path: String = "/api/login") =
        client.post().uri(path + query).contentType(type).bodyValue(body)
            .headers { if (token != null) it.setBearerAuth(token) }
            .exchange()

    /**
     * The subject "bob" and the name claim "Bob" are what appear later as USER_ACCT and USER_NAME.
     */
    private fun token(key: String) = Jwts.builder().setSubject("bob").claim("name", "Bob")
        .signWith(Keys.hmacShaKeyFor(key.toByteArray())).compact()

    @Test
    fun `a login with a username in the body is logged`() {
        client.post().uri("/api/login?client=web").contentType(MediaType.APPLICATION_JSON)
            .header("X-Forwarded-For", "203.0.113.7")
            .bodyValue("""{"username":"alice","password":"x"}""")
            .exchange().expectStatus().isOk

        val row = logRows().single()
        assertThat(row).containsAllEntriesOf(mapOf(
            "LOG_TYPE" to "login", "MODULE" to "auth", "EVENT" to "login", "ACTION" to "登录", "TARGET" to "system",
            "PARAM" to "{client=[web]}", "RESULT" to "成功", "USER_ACCT" to "alice", "USER_NAME" to "alice",
            "USER_IP" to "203.0.113.7", "DETAIL" to null,
        ))
    }

    @Test
    fun `a valid Bearer token names the user`() {
        login("{}", token = token(secret)).expectStatus().isOk

        assertThat(logRows().single()).containsAllEntriesOf(mapOf(
            "USER_ACCT" to "bob", "USER_NAME" to "Bob", "USER_IP" to "127.0.0.1",
        ))
    }

    @Test
    fun `an upstream error is logged as failed with the response body cut to the peek size`() {
        // The body is about 80 characters, longer than the peek size of 40 set in GatewayTestBase,
        // so DETAIL must hold only its first 40.
        val body = """{"username":"alice","reason":"${"x".repeat(60)}"}"""
        login(body, "?status=500").expectStatus().is5xxServerError

        assertThat(logRows().single()).containsAllEntriesOf(mapOf(
            "RESULT" to "失败", "USER_ACCT" to "alice", "DETAIL" to body.take(40),
        ))
    }

    @Test
    fun `no row without a matching description or a known user`() {
        // The five calls miss for different reasons: a path with no description, a GET, an empty
        // body, a token signed with another key, and a non-JSON body.
        login("""{"username":"alice"}""", path = "/api/other").expectStatus().isOk
        client.get().uri("/api/login").exchange().expectStatus().isOk
        login("{}").expectStatus().isOk
        login("{}", token = token("another-secret-of-at-least-32-bytes")).expectStatus().isOk
        // Only JSON bodies are peeked, so a text/plain login names no user
        login("""{"username":"alice"}""", type = MediaType.TEXT_PLAIN).expectStatus().isOk

        assertThat(logRows()).isEmpty()
    }
}
