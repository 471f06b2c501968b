/*
 * Exercises the running gateway end to end: the fixed 401 reply, the mock menus and code tables,
 * the X-App header taken from Host, access filtering, the Excludes predicate, Forward and
 * SetRequestHeaderEx. Each check sends a request through the WebTestClient, then asks the shared
 * mock upstream whether anything reached it and what it received.
 */
package gaf3.core.gateway

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.http.MediaType

class GatewayFeaturesTest : GatewayTestBase() {

    @Test
    fun `any method on 401 answers 401`() {
        client.post().uri("/401").exchange()
            .expectStatus().isUnauthorized
            .expectBody(String::class.java).isEqualTo("No Authorization!")
    }

    @Test
    fun `mock menus are served with their content types`() {
        // The items endpoint is asserted as text/plain, but its body must still parse as JSON for
        // the jsonPath check.
        client.get().uri("/mock/menu/items").exchange()
            .expectStatus().isOk
            .expectHeader().contentType("text/plain;charset=utf-8")
            .expectBody().jsonPath("$.data[0].id").isEqualTo("user")
        client.get().uri("/mock/menu/menus").exchange()
            .expectStatus().isOk
            .expectHeader().contentTypeCompatibleWith(MediaType.APPLICATION_JSON)
            .expectBody().jsonPath("$.data[0].id").isEqualTo("system")
    }

    @Test
    fun `a code table is served, and a type that climbs out of code answers 404`() {
        client.get().uri("/mock/code/gender/items").exchange()
            .expectStatus().isOk
            .expectHeader().contentType("text/plain;charset=utf-8")
            .expectBody().jsonPath("$.data[0].name").isEqualTo("男")
        // The variable goes out encoded: /mock/code/..%2Fmenu%2Fitems_res/items
        client.get().uri("/mock/code/{type}/items", "../menu/items_res").exchange()
            .expectStatus().isNotFound
    }

    @Test
    fun `the Host label sets X-App on the forwarded request`() {
        // Pairs each Host value with the X-App header the upstream should see, where null means
        // the header must be absent.
        mapOf("hr.smart.test" to "hr", "abc.smart.test" to "www", "localhost" to null).forEach { (host, app) ->
            client.get().uri("/api/app").header("Host", host).exchange().expectStatus().isOk
            // Each pass takes exactly one recorded request, and the description names the host so
            // a failure shows which case broke.
            assertThat(upstreamRequest()!!.getHeader("X-App")).`as`(host).isEqualTo(app)
        }
    }

    @Test
    fun `paths outside includes or inside excludes are forbidden, api paths pass`() {
        client.get().uri("/other").exchange().expectStatus().isForbidden
        // This path is refused even though /mock/code/gender/items is served, so an excludes match
        // wins over a matching include.
        client.get().uri("/mock/code/internal/items").exchange().expectStatus().isForbidden
        // Not refused by the filter: the Excludes predicate leaves it without a route
        client.get().uri("/api/internal/x").exchange().expectStatus().isNotFound
    }

    @Test
    fun `the Excludes predicate routes only the paths that match none of its patterns`() {
        client.get().uri("/api/open").exchange().expectStatus().isOk
        assertThat(upstreamRequest()!!.path).isEqualTo("/api/open")
        client.get().uri("/api/internal/x").exchange().expectStatus().isNotFound
        // After a 200 ms wait, null shows that the unmatched path never reached the upstream.
        assertThat(upstreamRequest()).isNull()
    }

    @Test
    fun `Forward reaches the given path`() {
        client.get().uri("/fwd/401").exchange()
            .expectStatus().isUnauthorized
            .expectBody(String::class.java).isEqualTo("No Authorization!")
        client.get().uri("/fwd/items").exchange()
            .expectStatus().isOk
            .expectBody().jsonPath("$.data[0].id").isEqualTo("user")
        // Neither forwarded call left the gateway: the upstream recorded nothing.
        assertThat(upstreamRequest()).isNull()
    }

    @Test
    fun `SetRequestHeaderEx sets the expanded template path, replacing the caller's header`() {
        client.get().uri("/hdr/42").header("X-Path", "/old").exchange().expectStatus().isOk
        // containsExactly proves that the caller's "/old" was replaced and not kept beside the new
        // value, and that 42 was expanded into /api/42.
        assertThat(upstreamRequest()!!.headers.values("X-Path")).containsExactly("/api/42")
    }
}
