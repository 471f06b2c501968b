#!/usr/bin/env python3
"""Stand-in for a backend service behind the gateway (the real ones are other programs).

Answers any request with what it received (method, path, query, headers, body) as JSON;
a query parameter status=NNN makes it answer with that status.
Usage: python3 stubs/upstream.py [port]   (default 8081, on localhost)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


class Echo(BaseHTTPRequestHandler):
    def echo(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        length = int(self.headers.get("Content-Length") or 0)
        received = {
            "method": self.command,
            "path": url.path,
            "query": query,
            "headers": dict(self.headers),
            "body": self.rfile.read(length).decode("utf-8", "replace"),
        }
        body = json.dumps(received, ensure_ascii=False).encode("utf-8")
        self.send_response(int(query.get("status", ["200"])[0]))
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = do_OPTIONS = echo


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8081
    ThreadingHTTPServer(("localhost", port), Echo).serve_forever()
