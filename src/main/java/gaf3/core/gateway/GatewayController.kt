/*
 * Serves a fixed 401 reply and mock menu and code data read from JSON files on the classpath. Each
 * handler writes its status or Content-Type straight onto the reactive response and then returns
 * only the body. The code route builds its file name from the URL and answers 404 when the
 * resulting path is not under the code directory.
 */
package gaf3.core.gateway

import org.springframework.core.io.ClassPathResource
import org.springframework.core.io.Resource
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.server.reactive.ServerHttpResponse
import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.ResponseBody
import org.springframework.web.server.ResponseStatusException
import reactor.core.publisher.Mono

@Controller
class GatewayController {
    @RequestMapping("/401")
    @ResponseBody
    fun status401(res: ServerHttpResponse): Mono<String> {
        // Only the status is changed here, so the caller still receives the message text as the
        // body.
        res.statusCode = HttpStatus.UNAUTHORIZED
        return Mono.just("No Authorization!")
    }

    @GetMapping("/mock/menu/items")
    @ResponseBody
    fun items(res: ServerHttpResponse): Resource {
        res.getHeaders().set(HttpHeaders.CONTENT_TYPE,"text/plain; charset=utf-8");
        return ClassPathResource("/menu/items_res.json");
    }

    @GetMapping("/mock/menu/menus")
    @ResponseBody
    fun menus(res: ServerHttpResponse): Resource {
        res.getHeaders().set(HttpHeaders.CONTENT_TYPE,"application/json; charset=utf-8");
        return ClassPathResource("/menu/menus_res.json");
    }

    @GetMapping("/mock/code/{type}/items")
    @ResponseBody
    fun codes(@PathVariable type: String, res: ServerHttpResponse): Resource {
        val resource = ClassPathResource("/code/" + type + ".json")
        // ClassPathResource normalizes its path and drops the leading slash, so a type of "../x"
        // becomes "x.json" and fails the prefix test, while any ".." segment still left is refused
        // as well.
        if (!resource.path.startsWith("code/") || resource.path.split('/', '\\').any { it == ".." }) {
            throw ResponseStatusException(HttpStatus.NOT_FOUND)
        }
        res.getHeaders().set(HttpHeaders.CONTENT_TYPE,"text/plain; charset=utf-8");
        return resource;
    }


}
