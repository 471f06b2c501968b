/*
 * Unit-tests GafLogConfigure.extract without Spring, using two routes whose order decides which
 * description wins.
 */
package gaf3.core.services.log.config

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.util.LinkedMultiValueMap

class GafLogConfigureTest {
    private fun route(path: String, method: String? = null, params: Map<String, String> = mapOf(), event: String) =
        GafLogConfigure.LogRoute().also { it.path = path; it.method = method; it.params = params; it.event = event }

    private val config = GafLogConfigure().apply {
        routes = listOf(
            route("/api/users/*", "POST", mapOf("op" to "add"), event = "add"),
            route("/api/users/**", event = "any"),
        )
    }

    /**
     * Each parameter is wrapped as a one-value list, because extract compares only the first
     * value.
     */
    private fun event(path: String, method: String, vararg params: Pair<String, String>) =
        config.extract(path, method, LinkedMultiValueMap(params.associate { (k, v) -> k to listOf(v) }))?.event

    @Test
    fun `the first description whose path, method and parameters match is taken`() {
        // The method is compared ignoring case, so "post" matches POST.
        assertThat(event("/api/users/1", "post", "op" to "add")).isEqualTo("add")
        assertThat(event("/api/users/1", "GET", "op" to "add")).isEqualTo("any")
        assertThat(event("/api/users/1", "POST", "op" to "del")).isEqualTo("any")
        assertThat(event("/api/users/1", "POST")).isEqualTo("any")
        // Neither pattern covers /api/roles, so extract returns null.
        assertThat(event("/api/roles/1", "POST", "op" to "add")).isNull()
    }
}
